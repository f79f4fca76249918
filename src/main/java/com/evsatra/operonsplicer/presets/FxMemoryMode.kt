/*
 * Lists the sixteen fx memory modes an FxState can select. kotlinx serialization encodes them by
 * constant name, so renaming one changes stored data.
 */
package com.evsatra.operonsplicer.presets

import kotlinx.serialization.Serializable

@Serializable
enum class FxMemoryMode {
    CleanDelay,
    DarkPadReverb,
    DynamicHoldReverb,
    ChanceDelay,
    ClockDissolve,
    ReverseReader,
    FreezeCell,
    RhythmSlicer,
    XorCrusher,
    TapeReplayer,
    GrainCloud,
    DriftMemory,
    CombCathedral,
    SpectralSmear,
    ChorusOrbit,
    AllPassPhaser,
}
