/*
 * Lists the targets a modulation mapping can drive, from lane settings through effect mixes to
 * grain parameters.
 */
package com.evsatra.operonsplicer.modulation

import kotlinx.serialization.Serializable

@Serializable
enum class ModDestination {
    LaneDensity,
    LaneMutation,
    FilterCutoff,
    PitchFine,
    Volume,
    Pan,
    DelayMix,
    DelayFeedback,
    ReverbMix,
    GranularMix,
    GrainSize,
    GrainPosition,
    GrainDensity,
    GlobalChaos
}
