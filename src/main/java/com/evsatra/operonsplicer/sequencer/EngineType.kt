/*
 * Enumerates the sound engine kinds a lane can select. kotlinx serialization writes enum constants
 * by name unless told otherwise, so renaming or removing a constant breaks the loading of saved
 * data that holds the old name.
 */
package com.evsatra.operonsplicer.sequencer

import kotlinx.serialization.Serializable

@Serializable
enum class EngineType {
    SimpleSynth,
    FMSynthLite,
    SupersawLite,
    Drone,
    NoiseTexture,
    MidiOnly,
    WaveSample,
    PingFilterDrum,
    GranularTexture,
    MemoryLooper,
    LoFiOscillator,
    KarplusPluck,
    ResonantBell,
    PhaseFoldLead,
    FormantPad,
    AdditiveOrgan,
    HardSyncLead,
    ResonantBass,
    PhaseDistortion,
    VosimVoice,
    ModalMembrane,
    RingCluster,
    BitLogic,
    WaveTerrain,
    WaveguideBrass,
    BowedString,
    VectorMorph,
    CombResonator,
    ScannedWavetable,
    ParticleResonator,
}
