/*
 * Five serializable granular pitch modes, encoded by constant name.
 */
package com.evsatra.operonsplicer.presets

import kotlinx.serialization.Serializable

@Serializable
enum class GranularPitchMode {
    Normal,
    OctaveUp,
    OctaveDown,
    RandomOctave,
    RandomDirection,
}
