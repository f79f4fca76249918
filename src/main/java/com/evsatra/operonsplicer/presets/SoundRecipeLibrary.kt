/*
 * Builds a catalogue of sequencer sound recipes by expanding each hand-written foundation into
 * PROFILE_COUNT profiles. Profile 0 is the foundation, profiles 1–9 apply one of nine signed
 * mutation presets, and profiles 10–99 apply such a preset and then layer a domain and an
 * articulation from the file-level tables. Nothing is cached: every lookup recomputes recipes
 * through recipeAt, and a given foundation index and profile always yield an equal recipe. Public
 * calls pick a role's foundations through a role-to-index map and flatten foundation and profile
 * into one foundation-major index. The table order and the group-start constants decide each
 * foundation's engine pool and frame value.
 */
package com.evsatra.operonsplicer.presets

import com.evsatra.operonsplicer.sequencer.DirectionMode
import com.evsatra.operonsplicer.sequencer.EngineType
import com.evsatra.operonsplicer.sequencer.LaneRole
import com.evsatra.operonsplicer.sequencer.Waveform
import com.evsatra.operonsplicer.util.SplitMix64

/**
 * Holds no mutable fields. The foundation table and the role index map are built once, when the
 * object is first accessed, and every member below is a function of those two values and its
 * arguments. The only state any call changes is the caller's random generator passed to randomFor.
 */
object SoundRecipeLibrary {
    /**
     * Must equal 1 + LEGACY_PROFILE_NAMES.size + PROFILE_DOMAINS.size ×
     * PROFILE_ARTICULATIONS.size, that is 1 + 9 + 9 × 10 = 100. catalogProfile maps profile 99 to
     * domain index 8, the last domain, so a larger value would index past the end of
     * PROFILE_DOMAINS. A smaller value would leave some domain and articulation pairs unreachable.
     */
    const val PROFILE_COUNT: Int = 100

    /**
     * Arguments go through r by position, in this order: name, role, engine, waveform, volume,
     * fxSend, octaveOffset, density, mutation, probability, velocityMin, velocityMax, gateLength,
     * ratchetProbability, swingAmount, patternLength, direction, attack, decay, sustain, release,
     * filterCutoff, timbre. The small integer after fxSend is the octave offset, not a transpose.
     * Position in this list is meaningful: it feeds brightness parity, transpose and pattern
     * columns, engine pools and the frame value. The group boundaries are fixed by the constants
     * at the end of the file.
     */
    private val foundations: List<SoundRecipe> = listOf(
        r("SubCellar Sine", LaneRole.Bass, EngineType.SimpleSynth, Waveform.Sine, 0.76f, 0.20f, -2, 0.34f, 0.12f, 0.92f, 88, 118, 0.66f, 0.02f, 0.02f, 16, DirectionMode.Forward, 0.006f, 0.22f, 0.78f, 0.24f, 0.32f, 0.18f),
        r("Rubber FM Bass", LaneRole.Bass, EngineType.FMSynthLite, Waveform.Triangle, 0.72f, 0.28f, -2, 0.46f, 0.32f, 0.86f, 76, 114, 0.50f, 0.07f, 0.08f, 16, DirectionMode.Forward, 0.004f, 0.34f, 0.42f, 0.18f, 0.48f, 0.62f),
        r("Acid Needle Bass", LaneRole.Bass, EngineType.LoFiOscillator, Waveform.Saw, 0.70f, 0.32f, -2, 0.62f, 0.48f, 0.82f, 86, 122, 0.38f, 0.18f, 0.05f, 16, DirectionMode.PingPong, 0.003f, 0.18f, 0.36f, 0.10f, 0.64f, 0.82f),
        r("Reese Shadow", LaneRole.Bass, EngineType.SupersawLite, Waveform.Saw, 0.68f, 0.42f, -2, 0.30f, 0.22f, 0.90f, 74, 110, 0.72f, 0.04f, 0.10f, 16, DirectionMode.Forward, 0.012f, 0.44f, 0.70f, 0.46f, 0.40f, 0.56f),
        r("Dust 808", LaneRole.Bass, EngineType.PingFilterDrum, Waveform.Sine, 0.76f, 0.18f, -2, 0.38f, 0.26f, 0.88f, 94, 124, 0.42f, 0.10f, 0.02f, 16, DirectionMode.Forward, 0.002f, 0.58f, 0.18f, 0.24f, 0.28f, 0.44f),
        r("Glass Pluck Bass", LaneRole.Bass, EngineType.WaveSample, Waveform.Triangle, 0.66f, 0.34f, -2, 0.52f, 0.18f, 0.82f, 72, 116, 0.32f, 0.10f, 0.06f, 16, DirectionMode.DrunkWalk, 0.003f, 0.28f, 0.22f, 0.18f, 0.68f, 0.36f),
        r("Tape Sub Wobble", LaneRole.Bass, EngineType.LoFiOscillator, Waveform.Square, 0.72f, 0.36f, -2, 0.44f, 0.38f, 0.84f, 70, 112, 0.74f, 0.05f, 0.16f, 24, DirectionMode.Forward, 0.016f, 0.48f, 0.62f, 0.58f, 0.38f, 0.70f),
        r("Broken Mono Bass", LaneRole.Bass, EngineType.NoiseTexture, Waveform.Square, 0.60f, 0.40f, -2, 0.52f, 0.64f, 0.70f, 84, 122, 0.26f, 0.22f, 0.04f, 16, DirectionMode.Random, 0.003f, 0.20f, 0.26f, 0.10f, 0.58f, 0.88f),
        r("Pulse Organ Bass", LaneRole.Bass, EngineType.SimpleSynth, Waveform.Square, 0.68f, 0.24f, -1, 0.42f, 0.20f, 0.90f, 76, 110, 0.82f, 0.03f, 0.08f, 16, DirectionMode.Forward, 0.010f, 0.34f, 0.76f, 0.34f, 0.52f, 0.34f),
        r("Hollow Square Bass", LaneRole.Bass, EngineType.SimpleSynth, Waveform.Square, 0.70f, 0.22f, -2, 0.36f, 0.18f, 0.94f, 78, 112, 0.58f, 0.02f, 0.00f, 16, DirectionMode.Forward, 0.008f, 0.26f, 0.64f, 0.22f, 0.44f, 0.28f),
        r("Furnace Drone Bass", LaneRole.Bass, EngineType.Drone, Waveform.Saw, 0.58f, 0.62f, -3, 0.20f, 0.34f, 0.78f, 66, 100, 0.94f, 0.02f, 0.06f, 32, DirectionMode.Forward, 0.080f, 1.20f, 0.88f, 1.60f, 0.24f, 0.74f),
        r("Clicked Pluck Bass", LaneRole.Bass, EngineType.PingFilterDrum, Waveform.Triangle, 0.68f, 0.26f, -2, 0.58f, 0.24f, 0.88f, 88, 124, 0.28f, 0.14f, 0.04f, 16, DirectionMode.PingPong, 0.001f, 0.16f, 0.18f, 0.08f, 0.72f, 0.48f),
        r("Karplus Rootbox", LaneRole.Bass, EngineType.KarplusPluck, Waveform.Triangle, 0.72f, 0.30f, -2, 0.50f, 0.22f, 0.90f, 82, 116, 0.34f, 0.08f, 0.04f, 16, DirectionMode.Forward, 0.002f, 0.24f, 0.46f, 0.20f, 0.58f, 0.42f),
        r("Phasefold Subline", LaneRole.Bass, EngineType.PhaseFoldLead, Waveform.Saw, 0.66f, 0.34f, -2, 0.48f, 0.42f, 0.86f, 78, 118, 0.40f, 0.12f, 0.06f, 16, DirectionMode.PingPong, 0.004f, 0.22f, 0.44f, 0.18f, 0.46f, 0.76f),
        r("Velvet Sub Organ", LaneRole.Bass, EngineType.SimpleSynth, Waveform.Sine, 0.74f, 0.24f, -2, 0.36f, 0.10f, 0.94f, 76, 112, 0.78f, 0.02f, 0.04f, 16, DirectionMode.Forward, 0.018f, 0.42f, 0.82f, 0.44f, 0.36f, 0.22f),
        r("Folded Tar Bass", LaneRole.Bass, EngineType.PhaseFoldLead, Waveform.Square, 0.70f, 0.38f, -2, 0.58f, 0.58f, 0.82f, 84, 124, 0.36f, 0.16f, 0.05f, 16, DirectionMode.PingPong, 0.003f, 0.20f, 0.34f, 0.12f, 0.54f, 0.92f),
        r("Rubber String Bass", LaneRole.Bass, EngineType.KarplusPluck, Waveform.Triangle, 0.70f, 0.26f, -2, 0.48f, 0.20f, 0.90f, 78, 116, 0.34f, 0.08f, 0.06f, 16, DirectionMode.Forward, 0.001f, 0.28f, 0.50f, 0.24f, 0.52f, 0.56f),
        r("Machine Room Pulse", LaneRole.Bass, EngineType.LoFiOscillator, Waveform.Square, 0.68f, 0.44f, -2, 0.56f, 0.46f, 0.78f, 82, 120, 0.52f, 0.18f, 0.12f, 24, DirectionMode.DrunkWalk, 0.006f, 0.24f, 0.48f, 0.22f, 0.60f, 0.84f),
        r("Cold FM Root", LaneRole.Bass, EngineType.FMSynthLite, Waveform.Sine, 0.72f, 0.30f, -2, 0.42f, 0.26f, 0.88f, 74, 112, 0.56f, 0.06f, 0.04f, 16, DirectionMode.Forward, 0.005f, 0.46f, 0.52f, 0.30f, 0.46f, 0.68f),
        r("Dustline Reese", LaneRole.Bass, EngineType.SupersawLite, Waveform.Saw, 0.66f, 0.48f, -2, 0.34f, 0.34f, 0.86f, 70, 108, 0.86f, 0.04f, 0.14f, 32, DirectionMode.Forward, 0.028f, 0.72f, 0.76f, 0.78f, 0.34f, 0.74f),
        r("Glass Knock Low", LaneRole.Bass, EngineType.ResonantBell, Waveform.Triangle, 0.64f, 0.36f, -2, 0.46f, 0.18f, 0.86f, 84, 118, 0.42f, 0.10f, 0.05f, 16, DirectionMode.PingPong, 0.002f, 0.78f, 0.40f, 1.10f, 0.64f, 0.50f),
        r("Pressure Valve Sub", LaneRole.Bass, EngineType.Drone, Waveform.Sine, 0.58f, 0.58f, -3, 0.22f, 0.28f, 0.82f, 62, 98, 1.00f, 0.01f, 0.05f, 32, DirectionMode.Forward, 0.120f, 1.60f, 0.90f, 2.20f, 0.22f, 0.48f),
        r("Acid Phase Root", LaneRole.Bass, EngineType.PhaseFoldLead, Waveform.Saw, 0.69f, 0.32f, -2, 0.68f, 0.52f, 0.84f, 88, 124, 0.30f, 0.24f, 0.04f, 16, DirectionMode.Random, 0.002f, 0.18f, 0.30f, 0.10f, 0.78f, 0.90f),
        r("Muted Circuit Bass", LaneRole.Bass, EngineType.WaveSample, Waveform.Square, 0.66f, 0.30f, -2, 0.40f, 0.24f, 0.88f, 80, 116, 0.46f, 0.08f, 0.08f, 16, DirectionMode.Forward, 0.004f, 0.34f, 0.42f, 0.24f, 0.50f, 0.46f),
        r("Drawbar Sub Shrine", LaneRole.Bass, EngineType.AdditiveOrgan, Waveform.Sine, 0.72f, 0.28f, -2, 0.38f, 0.16f, 0.92f, 78, 114, 0.74f, 0.03f, 0.04f, 16, DirectionMode.Forward, 0.012f, 0.38f, 0.82f, 0.42f, 0.44f, 0.36f),
        r("Sync Reactor Bass", LaneRole.Bass, EngineType.HardSyncLead, Waveform.Saw, 0.68f, 0.36f, -2, 0.58f, 0.42f, 0.86f, 84, 122, 0.38f, 0.16f, 0.05f, 16, DirectionMode.PingPong, 0.003f, 0.24f, 0.40f, 0.16f, 0.62f, 0.76f),

        r("Cryo Bell Lead", LaneRole.Hook, EngineType.FMSynthLite, Waveform.Sine, 0.62f, 0.38f, 0, 0.54f, 0.30f, 0.84f, 70, 116, 0.42f, 0.08f, 0.05f, 16, DirectionMode.PingPong, 0.006f, 0.74f, 0.26f, 0.58f, 0.76f, 0.58f),
        r("Bitcrush Chime", LaneRole.Hook, EngineType.LoFiOscillator, Waveform.Triangle, 0.58f, 0.46f, 1, 0.50f, 0.56f, 0.80f, 74, 120, 0.34f, 0.18f, 0.02f, 16, DirectionMode.Random, 0.003f, 0.32f, 0.24f, 0.26f, 0.70f, 0.86f),
        r("PWM Razor Lead", LaneRole.Hook, EngineType.SupersawLite, Waveform.Square, 0.60f, 0.34f, 1, 0.68f, 0.42f, 0.90f, 82, 124, 0.38f, 0.10f, 0.06f, 16, DirectionMode.Forward, 0.004f, 0.22f, 0.48f, 0.18f, 0.84f, 0.76f),
        r("FM Firefly", LaneRole.Hook, EngineType.FMSynthLite, Waveform.Triangle, 0.56f, 0.44f, 1, 0.60f, 0.48f, 0.76f, 68, 112, 0.30f, 0.20f, 0.10f, 24, DirectionMode.DrunkWalk, 0.002f, 0.26f, 0.28f, 0.24f, 0.78f, 0.68f),
        r("Tape Flute", LaneRole.Hook, EngineType.WaveSample, Waveform.Sine, 0.54f, 0.42f, 1, 0.42f, 0.22f, 0.84f, 62, 104, 0.70f, 0.04f, 0.12f, 16, DirectionMode.Forward, 0.042f, 0.52f, 0.58f, 0.70f, 0.62f, 0.34f),
        r("Glass Marimba", LaneRole.Hook, EngineType.WaveSample, Waveform.Triangle, 0.60f, 0.36f, 1, 0.62f, 0.20f, 0.86f, 80, 122, 0.24f, 0.12f, 0.04f, 16, DirectionMode.PingPong, 0.002f, 0.24f, 0.14f, 0.14f, 0.86f, 0.42f),
        r("Neon Square Riff", LaneRole.Hook, EngineType.SimpleSynth, Waveform.Square, 0.62f, 0.30f, 1, 0.72f, 0.28f, 0.90f, 78, 122, 0.44f, 0.12f, 0.08f, 16, DirectionMode.Forward, 0.004f, 0.20f, 0.42f, 0.16f, 0.76f, 0.50f),
        r("Granular Whistle", LaneRole.Hook, EngineType.GranularTexture, Waveform.Sine, 0.48f, 0.72f, 1, 0.38f, 0.60f, 0.70f, 58, 102, 0.54f, 0.22f, 0.16f, 32, DirectionMode.Random, 0.030f, 0.74f, 0.42f, 0.90f, 0.68f, 0.74f),
        r("Formant Ghost Lead", LaneRole.Hook, EngineType.NoiseTexture, Waveform.Saw, 0.52f, 0.66f, 1, 0.46f, 0.62f, 0.74f, 64, 108, 0.58f, 0.14f, 0.12f, 24, DirectionMode.DrunkWalk, 0.026f, 0.48f, 0.54f, 0.66f, 0.56f, 0.88f),
        r("Circuit Pluck", LaneRole.Hook, EngineType.PingFilterDrum, Waveform.Square, 0.60f, 0.34f, 0, 0.66f, 0.36f, 0.88f, 86, 126, 0.24f, 0.20f, 0.04f, 16, DirectionMode.PingPong, 0.001f, 0.18f, 0.16f, 0.10f, 0.80f, 0.64f),
        r("Detuned Toy Lead", LaneRole.Hook, EngineType.SupersawLite, Waveform.Saw, 0.55f, 0.46f, 1, 0.54f, 0.40f, 0.82f, 62, 108, 0.40f, 0.08f, 0.18f, 16, DirectionMode.Forward, 0.010f, 0.34f, 0.42f, 0.42f, 0.66f, 0.52f),
        r("Radio Melody Fragment", LaneRole.Hook, EngineType.MemoryLooper, Waveform.Triangle, 0.48f, 0.76f, 1, 0.32f, 0.72f, 0.64f, 56, 100, 0.62f, 0.26f, 0.20f, 32, DirectionMode.Random, 0.018f, 0.56f, 0.36f, 1.20f, 0.52f, 0.86f),
        r("Resonant Bell Map", LaneRole.Hook, EngineType.ResonantBell, Waveform.Sine, 0.56f, 0.44f, 1, 0.48f, 0.18f, 0.92f, 68, 112, 0.48f, 0.06f, 0.05f, 16, DirectionMode.PingPong, 0.003f, 0.70f, 0.34f, 1.10f, 0.72f, 0.58f),
        r("Phasefold Fire", LaneRole.Hook, EngineType.PhaseFoldLead, Waveform.Saw, 0.60f, 0.38f, 1, 0.64f, 0.46f, 0.86f, 74, 122, 0.42f, 0.16f, 0.06f, 16, DirectionMode.DrunkWalk, 0.004f, 0.28f, 0.40f, 0.24f, 0.62f, 0.86f),
        r("Lunar Toy Bell", LaneRole.Hook, EngineType.ResonantBell, Waveform.Sine, 0.58f, 0.48f, 1, 0.46f, 0.16f, 0.92f, 66, 112, 0.44f, 0.06f, 0.04f, 16, DirectionMode.PingPong, 0.002f, 0.82f, 0.32f, 1.30f, 0.78f, 0.52f),
        r("Folded Laser Moth", LaneRole.Hook, EngineType.PhaseFoldLead, Waveform.Saw, 0.59f, 0.42f, 1, 0.70f, 0.58f, 0.82f, 76, 124, 0.34f, 0.22f, 0.05f, 16, DirectionMode.Random, 0.003f, 0.20f, 0.36f, 0.18f, 0.74f, 0.96f),
        r("Ceramic Mallet", LaneRole.Hook, EngineType.KarplusPluck, Waveform.Triangle, 0.58f, 0.38f, 1, 0.60f, 0.22f, 0.88f, 78, 120, 0.24f, 0.14f, 0.04f, 16, DirectionMode.Forward, 0.001f, 0.20f, 0.24f, 0.16f, 0.82f, 0.46f),
        r("Pocket FM Star", LaneRole.Hook, EngineType.FMSynthLite, Waveform.Sine, 0.56f, 0.44f, 1, 0.58f, 0.36f, 0.84f, 70, 116, 0.38f, 0.12f, 0.06f, 24, DirectionMode.PingPong, 0.004f, 0.62f, 0.30f, 0.54f, 0.80f, 0.74f),
        r("Circuit Music Box", LaneRole.Hook, EngineType.WaveSample, Waveform.Triangle, 0.57f, 0.40f, 1, 0.62f, 0.24f, 0.88f, 74, 118, 0.28f, 0.12f, 0.08f, 16, DirectionMode.PingPong, 0.002f, 0.30f, 0.20f, 0.24f, 0.84f, 0.40f),
        r("Ribbon Square Lead", LaneRole.Hook, EngineType.SimpleSynth, Waveform.Square, 0.61f, 0.32f, 1, 0.74f, 0.30f, 0.90f, 80, 124, 0.42f, 0.10f, 0.08f, 16, DirectionMode.Forward, 0.006f, 0.24f, 0.48f, 0.22f, 0.70f, 0.44f),
        r("Granular Birdcall", LaneRole.Hook, EngineType.GranularTexture, Waveform.Sine, 0.46f, 0.78f, 1, 0.52f, 0.68f, 0.70f, 58, 104, 0.36f, 0.30f, 0.18f, 32, DirectionMode.Random, 0.018f, 0.56f, 0.38f, 0.92f, 0.72f, 0.82f),
        r("Cassette Lead Ghost", LaneRole.Hook, EngineType.MemoryLooper, Waveform.Triangle, 0.50f, 0.72f, 1, 0.36f, 0.62f, 0.68f, 56, 102, 0.66f, 0.18f, 0.20f, 32, DirectionMode.DrunkWalk, 0.028f, 0.64f, 0.42f, 1.40f, 0.54f, 0.82f),
        r("Formant Reed", LaneRole.Hook, EngineType.FormantPad, Waveform.Saw, 0.54f, 0.58f, 1, 0.50f, 0.42f, 0.76f, 62, 108, 0.58f, 0.12f, 0.14f, 24, DirectionMode.DrunkWalk, 0.018f, 0.44f, 0.50f, 0.72f, 0.60f, 0.88f),
        r("Ping Glass Arp", LaneRole.Hook, EngineType.PingFilterDrum, Waveform.Triangle, 0.59f, 0.36f, 1, 0.76f, 0.34f, 0.86f, 86, 126, 0.20f, 0.24f, 0.03f, 16, DirectionMode.PingPong, 0.001f, 0.14f, 0.12f, 0.08f, 0.90f, 0.60f),
        r("Glass Drawbar Spark", LaneRole.Hook, EngineType.AdditiveOrgan, Waveform.Triangle, 0.57f, 0.42f, 1, 0.62f, 0.24f, 0.90f, 74, 120, 0.42f, 0.10f, 0.06f, 16, DirectionMode.PingPong, 0.004f, 0.34f, 0.62f, 0.32f, 0.72f, 0.68f),
        r("Sync Prism Lead", LaneRole.Hook, EngineType.HardSyncLead, Waveform.Saw, 0.60f, 0.38f, 1, 0.72f, 0.52f, 0.84f, 82, 126, 0.34f, 0.18f, 0.05f, 16, DirectionMode.DrunkWalk, 0.003f, 0.22f, 0.44f, 0.18f, 0.78f, 0.88f),

        r("Warm Dorian Pad", LaneRole.Harmony, EngineType.SupersawLite, Waveform.Saw, 0.48f, 0.58f, -1, 0.34f, 0.12f, 0.94f, 60, 102, 0.92f, 0.02f, 0.08f, 16, DirectionMode.Forward, 0.120f, 1.60f, 0.82f, 2.60f, 0.50f, 0.32f),
        r("Ferrofluid Choir", LaneRole.Harmony, EngineType.Drone, Waveform.Triangle, 0.46f, 0.72f, -1, 0.28f, 0.38f, 0.88f, 54, 96, 0.96f, 0.04f, 0.10f, 32, DirectionMode.Forward, 0.180f, 2.20f, 0.86f, 3.10f, 0.36f, 0.70f),
        r("Soft Organ Cloud", LaneRole.Harmony, EngineType.SimpleSynth, Waveform.Sine, 0.50f, 0.42f, -1, 0.38f, 0.10f, 0.92f, 58, 100, 0.88f, 0.02f, 0.04f, 16, DirectionMode.Forward, 0.035f, 0.76f, 0.78f, 1.20f, 0.58f, 0.20f),
        r("Resin String Pad", LaneRole.Harmony, EngineType.SupersawLite, Waveform.Saw, 0.48f, 0.62f, -1, 0.42f, 0.20f, 0.90f, 56, 100, 0.94f, 0.02f, 0.10f, 16, DirectionMode.PingPong, 0.160f, 1.80f, 0.80f, 2.40f, 0.44f, 0.46f),
        r("Juno Dust Stack", LaneRole.Harmony, EngineType.LoFiOscillator, Waveform.Saw, 0.46f, 0.58f, -1, 0.50f, 0.32f, 0.86f, 58, 104, 0.84f, 0.08f, 0.16f, 24, DirectionMode.Forward, 0.070f, 1.20f, 0.72f, 1.80f, 0.62f, 0.62f),
        r("Granular Cathedral", LaneRole.Harmony, EngineType.GranularTexture, Waveform.Triangle, 0.44f, 0.86f, -1, 0.22f, 0.44f, 0.78f, 48, 92, 0.98f, 0.06f, 0.08f, 32, DirectionMode.Forward, 0.240f, 2.60f, 0.88f, 4.20f, 0.34f, 0.78f),
        r("VHS Chord Bed", LaneRole.Harmony, EngineType.MemoryLooper, Waveform.Square, 0.42f, 0.74f, -1, 0.30f, 0.50f, 0.82f, 52, 96, 0.92f, 0.05f, 0.18f, 32, DirectionMode.DrunkWalk, 0.090f, 1.40f, 0.76f, 2.80f, 0.42f, 0.82f),
        r("Frozen Saw Swell", LaneRole.Harmony, EngineType.Drone, Waveform.Saw, 0.44f, 0.80f, -1, 0.20f, 0.26f, 0.88f, 50, 94, 1.00f, 0.01f, 0.06f, 16, DirectionMode.Forward, 0.320f, 2.20f, 0.92f, 4.40f, 0.30f, 0.48f),
        r("Hollow Bell Chords", LaneRole.Harmony, EngineType.FMSynthLite, Waveform.Sine, 0.48f, 0.54f, -1, 0.48f, 0.24f, 0.86f, 58, 104, 0.72f, 0.06f, 0.04f, 16, DirectionMode.PingPong, 0.012f, 1.10f, 0.52f, 1.50f, 0.70f, 0.54f),
        r("Tape Choir Minor", LaneRole.Harmony, EngineType.WaveSample, Waveform.Triangle, 0.44f, 0.70f, -1, 0.28f, 0.34f, 0.86f, 54, 98, 0.92f, 0.04f, 0.14f, 24, DirectionMode.Forward, 0.110f, 1.70f, 0.82f, 2.70f, 0.46f, 0.66f),
        r("Glassy Seventh Pad", LaneRole.Harmony, EngineType.FMSynthLite, Waveform.Triangle, 0.46f, 0.64f, 0, 0.36f, 0.26f, 0.90f, 56, 102, 0.86f, 0.04f, 0.06f, 16, DirectionMode.Forward, 0.048f, 1.30f, 0.72f, 2.10f, 0.74f, 0.58f),
        r("Static Prophet Pad", LaneRole.Harmony, EngineType.NoiseTexture, Waveform.Saw, 0.42f, 0.78f, -1, 0.24f, 0.58f, 0.76f, 50, 94, 0.96f, 0.08f, 0.12f, 32, DirectionMode.Random, 0.160f, 2.10f, 0.80f, 3.80f, 0.38f, 0.90f),
        r("Formant Amber Pad", LaneRole.Harmony, EngineType.FormantPad, Waveform.Saw, 0.48f, 0.62f, -1, 0.30f, 0.18f, 0.92f, 54, 98, 0.92f, 0.03f, 0.10f, 16, DirectionMode.Forward, 0.090f, 1.60f, 0.84f, 2.80f, 0.56f, 0.62f),
        r("Bell Organ Veil", LaneRole.Harmony, EngineType.ResonantBell, Waveform.Sine, 0.44f, 0.72f, -1, 0.26f, 0.20f, 0.86f, 52, 96, 0.88f, 0.04f, 0.08f, 16, DirectionMode.PingPong, 0.020f, 1.20f, 0.64f, 2.20f, 0.70f, 0.50f),
        r("Amber String Machine", LaneRole.Harmony, EngineType.SupersawLite, Waveform.Saw, 0.48f, 0.60f, -1, 0.38f, 0.18f, 0.92f, 56, 100, 0.94f, 0.02f, 0.09f, 16, DirectionMode.Forward, 0.150f, 1.90f, 0.84f, 2.70f, 0.48f, 0.40f),
        r("Vowel Cathedral", LaneRole.Harmony, EngineType.FormantPad, Waveform.Triangle, 0.46f, 0.70f, -1, 0.28f, 0.22f, 0.88f, 50, 96, 0.98f, 0.03f, 0.10f, 32, DirectionMode.Forward, 0.180f, 2.20f, 0.86f, 3.60f, 0.46f, 0.78f),
        r("Resonant Hymnal", LaneRole.Harmony, EngineType.ResonantBell, Waveform.Sine, 0.45f, 0.66f, -1, 0.32f, 0.16f, 0.90f, 52, 98, 0.86f, 0.03f, 0.05f, 16, DirectionMode.PingPong, 0.028f, 1.40f, 0.68f, 2.50f, 0.68f, 0.56f),
        r("Frozen Choir Stack", LaneRole.Harmony, EngineType.Drone, Waveform.Saw, 0.44f, 0.82f, -1, 0.18f, 0.28f, 0.86f, 46, 92, 1.00f, 0.01f, 0.08f, 32, DirectionMode.Forward, 0.360f, 2.80f, 0.92f, 5.20f, 0.28f, 0.66f),
        r("Tape Mellotron Pad", LaneRole.Harmony, EngineType.WaveSample, Waveform.Triangle, 0.46f, 0.72f, -1, 0.30f, 0.28f, 0.88f, 52, 98, 0.92f, 0.04f, 0.14f, 24, DirectionMode.Forward, 0.140f, 1.80f, 0.82f, 2.90f, 0.42f, 0.64f),
        r("Low Glass Organ", LaneRole.Harmony, EngineType.SimpleSynth, Waveform.Sine, 0.49f, 0.44f, -1, 0.36f, 0.12f, 0.94f, 58, 102, 0.90f, 0.02f, 0.05f, 16, DirectionMode.Forward, 0.045f, 0.86f, 0.80f, 1.40f, 0.54f, 0.26f),
        r("Phase Veil Pad", LaneRole.Harmony, EngineType.PhaseFoldLead, Waveform.Saw, 0.44f, 0.66f, -1, 0.34f, 0.30f, 0.84f, 54, 98, 0.82f, 0.06f, 0.10f, 24, DirectionMode.DrunkWalk, 0.080f, 1.20f, 0.74f, 2.20f, 0.50f, 0.72f),
        r("Grain Halo Chord", LaneRole.Harmony, EngineType.GranularTexture, Waveform.Triangle, 0.42f, 0.88f, -1, 0.24f, 0.52f, 0.80f, 48, 94, 0.96f, 0.08f, 0.10f, 32, DirectionMode.Random, 0.220f, 2.40f, 0.88f, 4.40f, 0.36f, 0.86f),
        r("FM Aurora Bed", LaneRole.Harmony, EngineType.FMSynthLite, Waveform.Sine, 0.47f, 0.58f, -1, 0.42f, 0.24f, 0.88f, 56, 102, 0.80f, 0.06f, 0.06f, 16, DirectionMode.PingPong, 0.035f, 1.30f, 0.68f, 2.00f, 0.72f, 0.62f),
        r("LoFi Saw Chapel", LaneRole.Harmony, EngineType.LoFiOscillator, Waveform.Saw, 0.45f, 0.62f, -1, 0.44f, 0.38f, 0.84f, 54, 100, 0.84f, 0.08f, 0.18f, 24, DirectionMode.Forward, 0.070f, 1.30f, 0.72f, 2.10f, 0.58f, 0.74f),
        r("Additive Chapel", LaneRole.Harmony, EngineType.AdditiveOrgan, Waveform.Sine, 0.48f, 0.54f, -1, 0.32f, 0.14f, 0.94f, 56, 100, 0.94f, 0.02f, 0.06f, 16, DirectionMode.Forward, 0.080f, 1.40f, 0.86f, 2.60f, 0.52f, 0.46f),
        r("Slow Sync Choir", LaneRole.Harmony, EngineType.HardSyncLead, Waveform.Triangle, 0.44f, 0.68f, -1, 0.28f, 0.30f, 0.88f, 52, 98, 0.92f, 0.04f, 0.10f, 24, DirectionMode.Forward, 0.180f, 1.80f, 0.82f, 3.20f, 0.46f, 0.62f),

        r("Vinyl Dust", LaneRole.Texture, EngineType.NoiseTexture, Waveform.Noise, 0.38f, 0.76f, 1, 0.54f, 0.42f, 0.74f, 36, 86, 0.32f, 0.24f, 0.08f, 32, DirectionMode.Random, 0.004f, 0.22f, 0.30f, 0.40f, 0.82f, 0.64f),
        r("Radio Static Bed", LaneRole.Texture, EngineType.NoiseTexture, Waveform.Noise, 0.34f, 0.86f, 1, 0.32f, 0.62f, 0.68f, 30, 78, 0.76f, 0.10f, 0.12f, 32, DirectionMode.DrunkWalk, 0.060f, 1.10f, 0.58f, 1.90f, 0.52f, 0.88f),
        r("Reverse Grain Cloud", LaneRole.Texture, EngineType.GranularTexture, Waveform.Noise, 0.36f, 0.90f, 1, 0.42f, 0.70f, 0.72f, 42, 92, 0.68f, 0.28f, 0.16f, 32, DirectionMode.Random, 0.020f, 0.88f, 0.44f, 1.80f, 0.64f, 0.74f),
        r("Clockwork Ticks", LaneRole.Texture, EngineType.PingFilterDrum, Waveform.Square, 0.42f, 0.50f, 0, 0.72f, 0.46f, 0.88f, 72, 118, 0.18f, 0.34f, 0.06f, 16, DirectionMode.PingPong, 0.001f, 0.10f, 0.12f, 0.08f, 0.82f, 0.58f),
        r("Metallic Chirps", LaneRole.Texture, EngineType.FMSynthLite, Waveform.Triangle, 0.34f, 0.64f, 1, 0.60f, 0.64f, 0.70f, 58, 110, 0.22f, 0.26f, 0.04f, 24, DirectionMode.Random, 0.001f, 0.16f, 0.10f, 0.12f, 0.88f, 0.82f),
        r("Rain On Neon", LaneRole.Texture, EngineType.GranularTexture, Waveform.Noise, 0.32f, 0.78f, 1, 0.62f, 0.38f, 0.82f, 42, 90, 0.36f, 0.22f, 0.10f, 32, DirectionMode.Random, 0.006f, 0.28f, 0.22f, 0.54f, 0.76f, 0.46f),
        r("Tape Motor Wobble", LaneRole.Texture, EngineType.MemoryLooper, Waveform.Sine, 0.36f, 0.72f, 0, 0.28f, 0.58f, 0.76f, 34, 82, 0.88f, 0.08f, 0.24f, 32, DirectionMode.DrunkWalk, 0.080f, 1.00f, 0.62f, 2.20f, 0.40f, 0.84f),
        r("Broken Cassette Hiss", LaneRole.Texture, EngineType.LoFiOscillator, Waveform.Noise, 0.34f, 0.68f, 1, 0.42f, 0.74f, 0.62f, 38, 86, 0.42f, 0.30f, 0.16f, 24, DirectionMode.Random, 0.003f, 0.32f, 0.24f, 0.70f, 0.58f, 0.92f),
        r("Distant Factory Air", LaneRole.Texture, EngineType.Drone, Waveform.Noise, 0.30f, 0.90f, 0, 0.18f, 0.40f, 0.72f, 28, 74, 1.00f, 0.02f, 0.10f, 32, DirectionMode.Forward, 0.220f, 2.00f, 0.76f, 4.80f, 0.30f, 0.72f),
        r("Granular Sand", LaneRole.Texture, EngineType.GranularTexture, Waveform.Noise, 0.34f, 0.82f, 1, 0.58f, 0.50f, 0.80f, 44, 94, 0.34f, 0.28f, 0.08f, 32, DirectionMode.Random, 0.004f, 0.24f, 0.18f, 0.46f, 0.84f, 0.62f),
        r("Digital Insects", LaneRole.Texture, EngineType.PingFilterDrum, Waveform.Triangle, 0.36f, 0.56f, 1, 0.74f, 0.76f, 0.66f, 64, 124, 0.16f, 0.38f, 0.02f, 32, DirectionMode.Random, 0.001f, 0.08f, 0.08f, 0.06f, 0.92f, 0.90f),
        r("Low Room Hum", LaneRole.Texture, EngineType.Drone, Waveform.Sine, 0.28f, 0.82f, -1, 0.14f, 0.20f, 0.86f, 28, 68, 1.00f, 0.00f, 0.04f, 16, DirectionMode.Forward, 0.260f, 2.60f, 0.92f, 5.20f, 0.22f, 0.30f),
        r("Plucked Dust Rain", LaneRole.Texture, EngineType.KarplusPluck, Waveform.Triangle, 0.34f, 0.70f, 1, 0.56f, 0.42f, 0.78f, 48, 108, 0.22f, 0.26f, 0.10f, 24, DirectionMode.Random, 0.001f, 0.20f, 0.30f, 0.22f, 0.74f, 0.72f),
        r("Formant Mist Texture", LaneRole.Texture, EngineType.FormantPad, Waveform.Noise, 0.30f, 0.86f, 0, 0.24f, 0.56f, 0.74f, 34, 82, 0.86f, 0.08f, 0.16f, 32, DirectionMode.DrunkWalk, 0.180f, 1.80f, 0.78f, 3.60f, 0.66f, 0.88f),
        r("Needle Rain Bed", LaneRole.Texture, EngineType.NoiseTexture, Waveform.Noise, 0.34f, 0.78f, 1, 0.62f, 0.46f, 0.78f, 42, 92, 0.34f, 0.26f, 0.10f, 32, DirectionMode.Random, 0.004f, 0.28f, 0.24f, 0.54f, 0.80f, 0.56f),
        r("Magnetic Dust Loop", LaneRole.Texture, EngineType.MemoryLooper, Waveform.Noise, 0.34f, 0.82f, 0, 0.34f, 0.64f, 0.72f, 32, 82, 0.84f, 0.12f, 0.22f, 32, DirectionMode.DrunkWalk, 0.070f, 1.20f, 0.62f, 2.40f, 0.44f, 0.86f),
        r("Insect Relay", LaneRole.Texture, EngineType.PingFilterDrum, Waveform.Square, 0.38f, 0.58f, 1, 0.80f, 0.78f, 0.68f, 66, 124, 0.16f, 0.40f, 0.03f, 32, DirectionMode.Random, 0.001f, 0.08f, 0.10f, 0.06f, 0.94f, 0.92f),
        r("Reverse Glass Swarm", LaneRole.Texture, EngineType.GranularTexture, Waveform.Noise, 0.34f, 0.92f, 1, 0.52f, 0.74f, 0.72f, 40, 92, 0.62f, 0.32f, 0.18f, 32, DirectionMode.Random, 0.018f, 0.82f, 0.44f, 1.90f, 0.62f, 0.82f),
        r("Breath Formant Cloud", LaneRole.Texture, EngineType.FormantPad, Waveform.Noise, 0.31f, 0.88f, 0, 0.28f, 0.48f, 0.78f, 34, 84, 0.92f, 0.08f, 0.14f, 32, DirectionMode.DrunkWalk, 0.220f, 2.20f, 0.82f, 4.20f, 0.54f, 0.92f),
        r("Substation Hum", LaneRole.Texture, EngineType.Drone, Waveform.Sine, 0.30f, 0.84f, -1, 0.16f, 0.22f, 0.90f, 26, 72, 1.00f, 0.00f, 0.05f, 32, DirectionMode.Forward, 0.320f, 3.00f, 0.94f, 6.20f, 0.20f, 0.34f),
        r("Cassette Gear Slip", LaneRole.Texture, EngineType.LoFiOscillator, Waveform.Noise, 0.35f, 0.72f, 0, 0.48f, 0.70f, 0.66f, 38, 88, 0.44f, 0.34f, 0.20f, 24, DirectionMode.Random, 0.003f, 0.34f, 0.26f, 0.78f, 0.56f, 0.94f),
        r("Plucked Wire Dust", LaneRole.Texture, EngineType.KarplusPluck, Waveform.Triangle, 0.35f, 0.68f, 1, 0.58f, 0.48f, 0.76f, 46, 108, 0.20f, 0.28f, 0.12f, 24, DirectionMode.Random, 0.001f, 0.18f, 0.26f, 0.20f, 0.78f, 0.76f),
        r("FM Mineral Ticks", LaneRole.Texture, EngineType.FMSynthLite, Waveform.Triangle, 0.36f, 0.62f, 1, 0.68f, 0.70f, 0.70f, 56, 114, 0.20f, 0.30f, 0.05f, 24, DirectionMode.Random, 0.001f, 0.14f, 0.10f, 0.10f, 0.90f, 0.84f),
        r("Phase Static Filament", LaneRole.Texture, EngineType.PhaseFoldLead, Waveform.Noise, 0.32f, 0.78f, 1, 0.50f, 0.76f, 0.68f, 42, 96, 0.28f, 0.26f, 0.12f, 32, DirectionMode.Random, 0.002f, 0.20f, 0.18f, 0.28f, 0.82f, 0.96f),
        r("Organ Dust Harmonics", LaneRole.Texture, EngineType.AdditiveOrgan, Waveform.Noise, 0.32f, 0.82f, 0, 0.30f, 0.54f, 0.76f, 36, 88, 0.88f, 0.08f, 0.16f, 32, DirectionMode.DrunkWalk, 0.120f, 1.60f, 0.72f, 3.20f, 0.48f, 0.84f),
        r("Sync Radio Filament", LaneRole.Texture, EngineType.HardSyncLead, Waveform.Square, 0.34f, 0.72f, 1, 0.58f, 0.72f, 0.70f, 46, 104, 0.26f, 0.28f, 0.10f, 32, DirectionMode.Random, 0.002f, 0.18f, 0.20f, 0.24f, 0.74f, 0.94f),

        r("Copper Coil Sub", LaneRole.Bass, EngineType.ResonantBass, Waveform.Square, 0.72f, 0.28f, -2, 0.44f, 0.18f, 0.94f, 80, 118, 0.64f, 0.04f, 0.03f, 16, DirectionMode.Forward, 0.006f, 0.36f, 0.68f, 0.28f, 0.42f, 0.72f),
        r("Phase Brick Bass", LaneRole.Bass, EngineType.PhaseDistortion, Waveform.Saw, 0.69f, 0.34f, -2, 0.70f, 0.46f, 0.86f, 88, 124, 0.30f, 0.20f, 0.07f, 12, DirectionMode.PingPong, 0.002f, 0.16f, 0.28f, 0.10f, 0.76f, 0.88f),
        r("Copper Rung Riff", LaneRole.Hook, EngineType.ResonantBass, Waveform.Triangle, 0.58f, 0.38f, 1, 0.68f, 0.24f, 0.90f, 80, 124, 0.32f, 0.16f, 0.05f, 16, DirectionMode.PingPong, 0.002f, 0.26f, 0.28f, 0.20f, 0.68f, 0.72f),
        r("Phase Ribbon Signal", LaneRole.Hook, EngineType.PhaseDistortion, Waveform.Saw, 0.60f, 0.42f, 1, 0.74f, 0.54f, 0.84f, 82, 126, 0.38f, 0.20f, 0.08f, 20, DirectionMode.DrunkWalk, 0.003f, 0.22f, 0.38f, 0.18f, 0.80f, 0.90f),
        r("Resonant Bronze Choir", LaneRole.Harmony, EngineType.ResonantBass, Waveform.Sine, 0.47f, 0.58f, -1, 0.30f, 0.16f, 0.94f, 54, 100, 0.92f, 0.02f, 0.06f, 16, DirectionMode.Forward, 0.080f, 1.30f, 0.84f, 2.40f, 0.48f, 0.58f),
        r("Phase Satin Chords", LaneRole.Harmony, EngineType.PhaseDistortion, Waveform.Triangle, 0.45f, 0.64f, -1, 0.44f, 0.32f, 0.88f, 58, 104, 0.78f, 0.06f, 0.10f, 20, DirectionMode.PingPong, 0.040f, 0.92f, 0.72f, 1.80f, 0.64f, 0.74f),
        r("Resonant Pipe Drips", LaneRole.Texture, EngineType.ResonantBass, Waveform.Triangle, 0.34f, 0.72f, 1, 0.66f, 0.52f, 0.76f, 48, 104, 0.24f, 0.30f, 0.08f, 24, DirectionMode.Random, 0.001f, 0.18f, 0.16f, 0.14f, 0.82f, 0.76f),
        r("Phase Dust Scanner", LaneRole.Texture, EngineType.PhaseDistortion, Waveform.Noise, 0.33f, 0.78f, 1, 0.58f, 0.78f, 0.68f, 42, 98, 0.34f, 0.34f, 0.14f, 20, DirectionMode.DrunkWalk, 0.002f, 0.22f, 0.20f, 0.30f, 0.74f, 0.94f),
        r("Throat Sub", LaneRole.Bass, EngineType.VosimVoice, Waveform.Sine, 0.70f, 0.30f, -2, 0.44f, 0.22f, 0.92f, 78, 116, 0.62f, 0.04f, 0.04f, 16, DirectionMode.Forward, 0.006f, 0.38f, 0.72f, 0.30f, 0.36f, 0.62f),
        r("Reed Signal", LaneRole.Hook, EngineType.VosimVoice, Waveform.Saw, 0.58f, 0.44f, 1, 0.66f, 0.38f, 0.86f, 72, 120, 0.42f, 0.12f, 0.06f, 16, DirectionMode.PingPong, 0.004f, 0.34f, 0.58f, 0.46f, 0.68f, 0.76f),
        r("Choral VOSIM", LaneRole.Harmony, EngineType.VosimVoice, Waveform.Triangle, 0.46f, 0.68f, -1, 0.30f, 0.20f, 0.92f, 52, 98, 0.94f, 0.03f, 0.08f, 24, DirectionMode.Forward, 0.120f, 1.60f, 0.84f, 2.80f, 0.48f, 0.58f),
        r("Breath Cells", LaneRole.Texture, EngineType.VosimVoice, Waveform.Noise, 0.32f, 0.84f, 0, 0.38f, 0.60f, 0.74f, 34, 86, 0.82f, 0.14f, 0.14f, 32, DirectionMode.DrunkWalk, 0.090f, 1.20f, 0.72f, 2.60f, 0.42f, 0.88f),
        r("Membrane Root", LaneRole.Bass, EngineType.ModalMembrane, Waveform.Sine, 0.72f, 0.24f, -2, 0.58f, 0.26f, 0.90f, 84, 122, 0.28f, 0.10f, 0.03f, 16, DirectionMode.Forward, 0.001f, 0.42f, 0.32f, 0.32f, 0.48f, 0.52f),
        r("Ceramic Pulse", LaneRole.Hook, EngineType.ModalMembrane, Waveform.Triangle, 0.58f, 0.38f, 1, 0.72f, 0.36f, 0.88f, 80, 124, 0.24f, 0.18f, 0.04f, 16, DirectionMode.PingPong, 0.001f, 0.28f, 0.24f, 0.28f, 0.76f, 0.64f),
        r("Modal Halo", LaneRole.Harmony, EngineType.ModalMembrane, Waveform.Sine, 0.44f, 0.66f, -1, 0.28f, 0.18f, 0.94f, 50, 96, 0.90f, 0.03f, 0.06f, 20, DirectionMode.Forward, 0.018f, 1.30f, 0.70f, 2.40f, 0.60f, 0.54f),
        r("Membrane Debris", LaneRole.Texture, EngineType.ModalMembrane, Waveform.Noise, 0.35f, 0.76f, 1, 0.70f, 0.64f, 0.72f, 46, 108, 0.20f, 0.30f, 0.08f, 24, DirectionMode.Random, 0.001f, 0.20f, 0.18f, 0.18f, 0.72f, 0.82f),
        r("Ringed Sub", LaneRole.Bass, EngineType.RingCluster, Waveform.Square, 0.68f, 0.32f, -2, 0.48f, 0.34f, 0.88f, 80, 118, 0.52f, 0.08f, 0.05f, 16, DirectionMode.PingPong, 0.003f, 0.36f, 0.64f, 0.36f, 0.44f, 0.70f),
        r("Alloy Sideband", LaneRole.Hook, EngineType.RingCluster, Waveform.Saw, 0.56f, 0.46f, 1, 0.68f, 0.56f, 0.82f, 74, 122, 0.34f, 0.20f, 0.06f, 20, DirectionMode.DrunkWalk, 0.002f, 0.30f, 0.42f, 0.34f, 0.78f, 0.86f),
        r("Ring Choir", LaneRole.Harmony, EngineType.RingCluster, Waveform.Triangle, 0.44f, 0.70f, -1, 0.34f, 0.30f, 0.90f, 52, 100, 0.86f, 0.04f, 0.08f, 24, DirectionMode.Forward, 0.060f, 1.40f, 0.76f, 2.20f, 0.62f, 0.74f),
        r("Radio Alloy", LaneRole.Texture, EngineType.RingCluster, Waveform.Noise, 0.33f, 0.82f, 1, 0.58f, 0.72f, 0.70f, 40, 98, 0.30f, 0.32f, 0.12f, 32, DirectionMode.Random, 0.002f, 0.24f, 0.22f, 0.32f, 0.70f, 0.94f),
        r("Logic Root", LaneRole.Bass, EngineType.BitLogic, Waveform.Square, 0.66f, 0.28f, -2, 0.54f, 0.46f, 0.86f, 82, 120, 0.44f, 0.14f, 0.06f, 16, DirectionMode.Forward, 0.002f, 0.30f, 0.54f, 0.26f, 0.42f, 0.82f),
        r("XOR Sprite", LaneRole.Hook, EngineType.BitLogic, Waveform.Square, 0.54f, 0.42f, 1, 0.78f, 0.70f, 0.78f, 76, 126, 0.26f, 0.28f, 0.04f, 16, DirectionMode.Random, 0.001f, 0.18f, 0.30f, 0.18f, 0.84f, 0.94f),
        r("Logic Glass", LaneRole.Harmony, EngineType.BitLogic, Waveform.Triangle, 0.42f, 0.64f, -1, 0.38f, 0.42f, 0.88f, 54, 102, 0.82f, 0.06f, 0.10f, 24, DirectionMode.PingPong, 0.030f, 1.00f, 0.68f, 1.80f, 0.56f, 0.78f),
        r("Bit Flora", LaneRole.Texture, EngineType.BitLogic, Waveform.Noise, 0.32f, 0.78f, 1, 0.66f, 0.82f, 0.66f, 42, 104, 0.24f, 0.36f, 0.14f, 32, DirectionMode.DrunkWalk, 0.001f, 0.16f, 0.16f, 0.22f, 0.76f, 0.98f),
        r("Terrain Sub", LaneRole.Bass, EngineType.WaveTerrain, Waveform.Sine, 0.70f, 0.34f, -2, 0.42f, 0.38f, 0.90f, 78, 116, 0.60f, 0.06f, 0.08f, 20, DirectionMode.Forward, 0.008f, 0.46f, 0.72f, 0.42f, 0.38f, 0.74f),
        r("Orbit Lead", LaneRole.Hook, EngineType.WaveTerrain, Waveform.Saw, 0.56f, 0.48f, 1, 0.64f, 0.62f, 0.84f, 70, 120, 0.40f, 0.16f, 0.10f, 24, DirectionMode.DrunkWalk, 0.006f, 0.40f, 0.58f, 0.58f, 0.72f, 0.90f),
        r("Terrain Veil", LaneRole.Harmony, EngineType.WaveTerrain, Waveform.Triangle, 0.44f, 0.74f, -1, 0.26f, 0.44f, 0.92f, 50, 98, 0.94f, 0.04f, 0.12f, 32, DirectionMode.Forward, 0.140f, 1.80f, 0.84f, 3.20f, 0.46f, 0.82f),
        r("Alien Topography", LaneRole.Texture, EngineType.WaveTerrain, Waveform.Noise, 0.31f, 0.88f, 0, 0.44f, 0.76f, 0.72f, 34, 90, 0.76f, 0.22f, 0.18f, 32, DirectionMode.Random, 0.040f, 0.86f, 0.52f, 1.80f, 0.62f, 0.96f),
        r("Bore Brass Sub", LaneRole.Bass, EngineType.WaveguideBrass, Waveform.Saw, 0.69f, 0.30f, -2, 0.46f, 0.30f, 0.90f, 80, 120, 0.62f, 0.06f, 0.05f, 16, DirectionMode.Forward, 0.014f, 0.46f, 0.74f, 0.34f, 0.46f, 0.52f),
        r("Rosin Cello Root", LaneRole.Bass, EngineType.BowedString, Waveform.Triangle, 0.68f, 0.36f, -2, 0.38f, 0.22f, 0.92f, 74, 114, 0.82f, 0.03f, 0.07f, 16, DirectionMode.Forward, 0.026f, 0.70f, 0.82f, 0.58f, 0.50f, 0.44f),
        r("Vector Sub Orbit", LaneRole.Bass, EngineType.VectorMorph, Waveform.Sine, 0.70f, 0.32f, -2, 0.50f, 0.38f, 0.88f, 78, 120, 0.58f, 0.08f, 0.08f, 20, DirectionMode.PingPong, 0.006f, 0.38f, 0.70f, 0.30f, 0.56f, 0.68f),
        r("Sympathetic Low Wire", LaneRole.Bass, EngineType.CombResonator, Waveform.Square, 0.66f, 0.40f, -2, 0.44f, 0.34f, 0.86f, 74, 118, 0.72f, 0.06f, 0.10f, 24, DirectionMode.DrunkWalk, 0.003f, 0.82f, 0.62f, 0.90f, 0.48f, 0.76f),
        r("Valve Signal Lead", LaneRole.Hook, EngineType.WaveguideBrass, Waveform.Saw, 0.60f, 0.42f, 1, 0.66f, 0.42f, 0.86f, 76, 124, 0.54f, 0.14f, 0.06f, 16, DirectionMode.PingPong, 0.008f, 0.32f, 0.68f, 0.28f, 0.74f, 0.64f),
        r("Rosin Needle Lead", LaneRole.Hook, EngineType.BowedString, Waveform.Triangle, 0.58f, 0.48f, 1, 0.60f, 0.34f, 0.90f, 70, 120, 0.64f, 0.10f, 0.05f, 16, DirectionMode.Forward, 0.012f, 0.48f, 0.72f, 0.46f, 0.68f, 0.52f),
        r("Vector Prism Lead", LaneRole.Hook, EngineType.VectorMorph, Waveform.Square, 0.59f, 0.44f, 1, 0.72f, 0.58f, 0.84f, 78, 126, 0.40f, 0.18f, 0.08f, 20, DirectionMode.DrunkWalk, 0.004f, 0.28f, 0.52f, 0.22f, 0.82f, 0.86f),
        r("Harmonic Wire Arp", LaneRole.Hook, EngineType.CombResonator, Waveform.Triangle, 0.56f, 0.50f, 1, 0.68f, 0.46f, 0.86f, 72, 124, 0.34f, 0.18f, 0.04f, 16, DirectionMode.Random, 0.002f, 0.54f, 0.42f, 0.72f, 0.76f, 0.72f),
        r("Muted Brass Choir", LaneRole.Harmony, EngineType.WaveguideBrass, Waveform.Triangle, 0.46f, 0.64f, -1, 0.34f, 0.20f, 0.92f, 54, 100, 0.90f, 0.03f, 0.06f, 16, DirectionMode.Forward, 0.080f, 1.20f, 0.84f, 2.40f, 0.50f, 0.48f),
        r("Bowed Amber Ensemble", LaneRole.Harmony, EngineType.BowedString, Waveform.Saw, 0.45f, 0.70f, -1, 0.30f, 0.24f, 0.94f, 52, 98, 0.96f, 0.02f, 0.09f, 24, DirectionMode.Forward, 0.120f, 1.60f, 0.88f, 3.00f, 0.46f, 0.56f),
        r("Vector Aurora Pad", LaneRole.Harmony, EngineType.VectorMorph, Waveform.Triangle, 0.44f, 0.72f, -1, 0.28f, 0.42f, 0.90f, 50, 98, 0.94f, 0.04f, 0.12f, 32, DirectionMode.PingPong, 0.100f, 1.40f, 0.86f, 2.80f, 0.58f, 0.74f),
        r("Sympathetic Chord Halo", LaneRole.Harmony, EngineType.CombResonator, Waveform.Sine, 0.43f, 0.76f, -1, 0.26f, 0.30f, 0.92f, 48, 96, 0.98f, 0.03f, 0.08f, 24, DirectionMode.Forward, 0.060f, 1.50f, 0.82f, 3.20f, 0.62f, 0.68f),
        r("Breath Valve Debris", LaneRole.Texture, EngineType.WaveguideBrass, Waveform.Noise, 0.32f, 0.82f, 0, 0.42f, 0.72f, 0.72f, 38, 94, 0.48f, 0.22f, 0.14f, 32, DirectionMode.DrunkWalk, 0.020f, 0.70f, 0.52f, 1.80f, 0.58f, 0.88f),
        r("Rosin Dust Swarm", LaneRole.Texture, EngineType.BowedString, Waveform.Noise, 0.31f, 0.86f, 1, 0.50f, 0.68f, 0.76f, 42, 102, 0.36f, 0.28f, 0.12f, 32, DirectionMode.Random, 0.004f, 0.52f, 0.40f, 1.20f, 0.64f, 0.82f),
        r("Vector Static Bloom", LaneRole.Texture, EngineType.VectorMorph, Waveform.Noise, 0.33f, 0.84f, 0, 0.46f, 0.78f, 0.70f, 36, 96, 0.54f, 0.26f, 0.18f, 32, DirectionMode.Random, 0.012f, 0.78f, 0.60f, 2.20f, 0.56f, 0.94f),
        r("Sympathetic Wire Field", LaneRole.Texture, EngineType.CombResonator, Waveform.Noise, 0.30f, 0.90f, 0, 0.38f, 0.74f, 0.74f, 34, 92, 0.68f, 0.18f, 0.16f, 32, DirectionMode.DrunkWalk, 0.018f, 1.10f, 0.66f, 2.80f, 0.50f, 0.90f),
        r("Scan Lattice Sub", LaneRole.Bass, EngineType.ScannedWavetable, Waveform.Sine, 0.72f, 0.26f, -2, 0.38f, 0.22f, 0.94f, 80, 120, 0.78f, 0.03f, 0.04f, 16, DirectionMode.Forward, 0.012f, 0.60f, 0.80f, 0.50f, 0.42f, 0.32f),
        r("Scan Rubber Root", LaneRole.Bass, EngineType.ScannedWavetable, Waveform.Square, 0.68f, 0.34f, -2, 0.54f, 0.40f, 0.88f, 74, 122, 0.42f, 0.10f, 0.10f, 20, DirectionMode.PingPong, 0.003f, 0.32f, 0.52f, 0.28f, 0.62f, 0.84f),
        r("Particle Gourd Bass", LaneRole.Bass, EngineType.ParticleResonator, Waveform.Triangle, 0.70f, 0.30f, -2, 0.42f, 0.24f, 0.92f, 78, 118, 0.60f, 0.06f, 0.06f, 16, DirectionMode.Forward, 0.002f, 0.48f, 0.64f, 0.44f, 0.52f, 0.28f),
        r("Particle Copper Root", LaneRole.Bass, EngineType.ParticleResonator, Waveform.Saw, 0.66f, 0.40f, -2, 0.58f, 0.42f, 0.84f, 72, 124, 0.34f, 0.16f, 0.12f, 24, DirectionMode.DrunkWalk, 0.001f, 0.26f, 0.42f, 0.30f, 0.72f, 0.78f),
        r("Scan Helix Lead", LaneRole.Hook, EngineType.ScannedWavetable, Waveform.Saw, 0.58f, 0.42f, 1, 0.64f, 0.40f, 0.90f, 72, 122, 0.54f, 0.12f, 0.04f, 16, DirectionMode.Forward, 0.005f, 0.40f, 0.66f, 0.38f, 0.76f, 0.60f),
        r("Scan Glass Signal", LaneRole.Hook, EngineType.ScannedWavetable, Waveform.Triangle, 0.56f, 0.54f, 1, 0.50f, 0.30f, 0.94f, 66, 116, 0.72f, 0.06f, 0.08f, 24, DirectionMode.PingPong, 0.024f, 0.72f, 0.76f, 0.92f, 0.68f, 0.38f),
        r("Particle Seed Arp", LaneRole.Hook, EngineType.ParticleResonator, Waveform.Sine, 0.60f, 0.44f, 1, 0.70f, 0.46f, 0.86f, 70, 124, 0.30f, 0.22f, 0.06f, 16, DirectionMode.PingPong, 0.001f, 0.36f, 0.36f, 0.46f, 0.80f, 0.42f),
        r("Particle Glass Rattle", LaneRole.Hook, EngineType.ParticleResonator, Waveform.Square, 0.54f, 0.60f, 1, 0.58f, 0.62f, 0.80f, 62, 120, 0.46f, 0.18f, 0.12f, 20, DirectionMode.Random, 0.004f, 0.58f, 0.52f, 0.80f, 0.88f, 0.92f),
        r("Scan Ribbon Choir", LaneRole.Harmony, EngineType.ScannedWavetable, Waveform.Triangle, 0.46f, 0.68f, -1, 0.30f, 0.26f, 0.94f, 54, 100, 0.94f, 0.02f, 0.06f, 16, DirectionMode.Forward, 0.080f, 1.40f, 0.86f, 2.60f, 0.50f, 0.46f),
        r("Scan Slow Bloom", LaneRole.Harmony, EngineType.ScannedWavetable, Waveform.Saw, 0.42f, 0.80f, -1, 0.24f, 0.44f, 0.92f, 48, 96, 0.98f, 0.03f, 0.10f, 32, DirectionMode.PingPong, 0.160f, 1.80f, 0.90f, 3.60f, 0.60f, 0.82f),
        r("Particle Rain Chord", LaneRole.Harmony, EngineType.ParticleResonator, Waveform.Sine, 0.48f, 0.74f, -1, 0.32f, 0.34f, 0.90f, 52, 102, 0.90f, 0.04f, 0.08f, 24, DirectionMode.Forward, 0.060f, 1.20f, 0.80f, 2.40f, 0.62f, 0.58f),
        r("Particle Ceramic Choir", LaneRole.Harmony, EngineType.ParticleResonator, Waveform.Square, 0.44f, 0.82f, -1, 0.28f, 0.48f, 0.88f, 46, 98, 0.96f, 0.06f, 0.12f, 32, DirectionMode.DrunkWalk, 0.120f, 1.60f, 0.84f, 3.20f, 0.70f, 0.86f),
        r("Scan Liquid Mesh", LaneRole.Texture, EngineType.ScannedWavetable, Waveform.Noise, 0.34f, 0.86f, 0, 0.42f, 0.70f, 0.76f, 38, 98, 0.70f, 0.18f, 0.14f, 32, DirectionMode.DrunkWalk, 0.040f, 0.90f, 0.68f, 2.40f, 0.56f, 0.94f),
        r("Scan Spectral Thread", LaneRole.Texture, EngineType.ScannedWavetable, Waveform.Square, 0.32f, 0.78f, 1, 0.56f, 0.62f, 0.80f, 42, 104, 0.38f, 0.26f, 0.10f, 24, DirectionMode.Random, 0.008f, 0.48f, 0.44f, 1.20f, 0.72f, 0.68f),
        r("Particle Sand Halo", LaneRole.Texture, EngineType.ParticleResonator, Waveform.Noise, 0.36f, 0.90f, 0, 0.36f, 0.74f, 0.74f, 34, 96, 0.82f, 0.14f, 0.18f, 32, DirectionMode.DrunkWalk, 0.070f, 1.30f, 0.76f, 2.80f, 0.58f, 0.90f),
        r("Particle Shard Cloud", LaneRole.Texture, EngineType.ParticleResonator, Waveform.Saw, 0.34f, 0.82f, 1, 0.64f, 0.82f, 0.70f, 44, 108, 0.26f, 0.34f, 0.14f, 24, DirectionMode.Random, 0.001f, 0.30f, 0.28f, 0.64f, 0.84f, 0.34f)
    )

    /**
     * Built once in ascending table order, so each role's array lists its foundations in table
     * order, and recipesFor, recipeNamed and randomFor all walk them in that order. associateWith
     * runs over every LaneRole entry, so each role gets a key even if no foundation uses it. The
     * getValue calls below therefore never miss a key; such a role would simply map to an empty
     * array.
     */
    private val foundationIndexesByRole: Map<LaneRole, IntArray> = LaneRole.entries.associateWith { role ->
        foundations.indices.filter { foundations[it].role == role }.toIntArray()
    }

    /**
     * Counts foundations, not recipes. all() returns foundationCount × PROFILE_COUNT entries; with
     * the table as written that is 164 × 100 = 16,400.
     */
    val foundationCount: Int get() = foundations.size

    /**
     * Returns every profile of every foundation that has this role, foundation-major. Flat index i
     * maps to the role's (i / PROFILE_COUNT)-th foundation and to profile i % PROFILE_COUNT.
     * List(size) { } fills the list eagerly, so each call builds indexes.size × PROFILE_COUNT
     * recipes from scratch. A caller that needs the list more than once should keep the result.
     */
    fun recipesFor(role: LaneRole): List<SoundRecipe> {
        val indexes = foundationIndexesByRole.getValue(role)
        // Example: flat index 250 resolves to indexes[2], the role's third foundation in table
        // order, at profile 50. Flat index 100 is that role's second foundation itself, at profile
        // 0.
        return List(indexes.size * PROFILE_COUNT) { flatIndex ->
            recipeAt(indexes[flatIndex / PROFILE_COUNT], flatIndex % PROFILE_COUNT)
        }
    }

    /**
     * Looks up a recipe by its exact, case-sensitive name, restricted to one role. Profile names
     * take two forms. Profiles 0–9 are the foundation name alone or followed by a mutation suffix,
     * such as "SubCellar Sine Overgrowth". Profiles 10–99 append a domain and an articulation,
     * such as "SubCellar Sine Tape Breath". Names depend only on the foundation's name and the
     * profile number, so they survive table reordering; the recipe contents behind them do not.
     */
    fun recipeNamed(role: LaneRole, name: String): SoundRecipe {
        // Scans foundations in table order and, within each, profiles 0 to 99. The first match
        // wins, so if two profiles ever shared a name the earlier one would be returned.
        foundationIndexesByRole.getValue(role).forEach { foundationIndex ->
            for (profile in 0 until PROFILE_COUNT) {
                // Names are not indexed, so each candidate is fully built before its name is
                // compared. An unknown name costs indexes.size × PROFILE_COUNT recipe
                // constructions before the exception below.
                val candidate = recipeAt(foundationIndex, profile)
                if (candidate.name == name) return candidate
            }
        }
        // Reached only when no profile of this role matches, including when the name exists under
        // a different role.
        throw IllegalArgumentException("Unknown $role sound recipe: $name")
    }

    /**
     * Picks one recipe of the role using a single rng.nextInt call whose bound is the role's total
     * profile count. The draw is decoded exactly as recipesFor decodes a flat index, so the result
     * equals recipesFor(role)[drawn value] without building the list. Nothing else in the
     * derivation is random, so the same generator state and role always give the same recipe.
     */
    fun randomFor(role: LaneRole, rng: SplitMix64): SoundRecipe {
        val indexes = foundationIndexesByRole.getValue(role)
        // With a 41-foundation role the bound is 4,100. A draw of 4,099 decodes to the role's last
        // foundation at profile 99.
        val flatIndex = rng.nextInt(indexes.size * PROFILE_COUNT)
        return recipeAt(indexes[flatIndex / PROFILE_COUNT], flatIndex % PROFILE_COUNT)
    }

    /**
     * Lists every foundation's profiles in table order, mixing roles. No role filter sits in
     * between, so flatIndex / PROFILE_COUNT is used directly as the table index. Like recipesFor,
     * it recomputes every recipe on each call.
     */
    fun all(): List<SoundRecipe> = List(foundations.size * PROFILE_COUNT) { flatIndex ->
        recipeAt(flatIndex / PROFILE_COUNT, flatIndex % PROFILE_COUNT)
    }

    // Profile 0 is the foundation itself; profiles 1..99 are derived variants.
    private fun recipeAt(foundationIndex: Int, profile: Int): SoundRecipe {
        // A foundationIndex outside the table throws from this list access. For profile 0, the
        // table instance itself is returned, not a copy. Any other profile goes to catalogProfile,
        // whose require rejects values outside 1..99 with IllegalArgumentException.
        val foundation = foundations[foundationIndex]
        return if (profile == 0) foundation else catalogProfile(foundation, foundationIndex, profile)
    }

    /**
     * Profiles 1..9 are plain signed mutations. From 10 on, profile − 10 splits into a domain (the
     * tens digit) and an articulation (the units digit). A mutation is applied first, with a
     * shifted index and a recycled variation number. Domain and articulation offsets are then
     * layered on with their own clamps. The result is blended with a frame value that grows with
     * the foundation's position in the table.
     */
    private fun catalogProfile(foundation: SoundRecipe, index: Int, profile: Int): SoundRecipe {
        // Profile 0 never arrives here, because recipeAt returns the foundation itself. A negative
        // profile, or one of 100 or more, fails here rather than as an index error in the tables
        // below.
        require(profile in 1 until PROFILE_COUNT) { "Sound profile must be in 1..${PROFILE_COUNT - 1}" }
        // LEGACY_PROFILE_NAMES has nine entries, so profiles 1–9 take this branch and use the
        // profile number directly as the mutation variation.
        return if (profile <= LEGACY_PROFILE_NAMES.size) {
            // Passes index as both the parity index and the foundation index, so brightness and
            // the engine pool come from the same table position.
            catalogMutation(foundation, index, profile)
        } else {
            // For profile 57: (57 − 10) % 10 = 7 selects the eighth articulation, Breath, and (57
            // − 10) / 10 = 4 selects the fifth domain, Tape. The name therefore ends in "Tape
            // Breath". Profiles 10–19 are all Analog, 90–99 all Fractured, and each domain runs
            // through the ten articulations in list order.
            val articulationIndex = (profile - PROFILE_DOMAIN_START) % PROFILE_ARTICULATIONS.size
            val domainIndex = (profile - PROFILE_DOMAIN_START) / PROFILE_ARTICULATIONS.size
            val articulation = PROFILE_ARTICULATIONS[articulationIndex]
            val domain = PROFILE_DOMAINS[domainIndex]
            // Cycles profiles onto the nine mutation variations. Profile 57 gives (56 % 9) + 1 =
            // 3, the Overgrowth variation. Profile 10 gives 1, profile 18 gives 9, and profile 19
            // wraps back to 1.
            val baseProfile = (profile - 1) % LEGACY_PROFILE_NAMES.size + 1
            // index is offset by domainIndex × 7, so the parity-driven choices inside
            // catalogMutation differ between domains of one foundation: brightness, transpose
            // column, pattern length and direction. Because 7 is odd, every odd domain index flips
            // brightness. The copy below replaces base's name, engine and waveform. Transpose,
            // velocity range, ratchet, swing, pattern length, direction and octave offset are
            // carried from base unchanged.
            val base = catalogMutation(
                foundation,
                index = domainIndex * 7 + index,
                variation = baseProfile,
                foundationIndex = index
            )
            // Alternates the stereo side with the parity of index + profile. Index 0 with profile
            // 57 sums to 57, which is odd, so side is −1 and the domain's panWidth is subtracted
            // from the scaled mutation pan below.
            val side = if ((index + profile) % 2 == 0) 1f else -1f
            // Position of this profile within its foundation group, normalised to (0, 1].
            val frame = when {
                // Each branch divides a running position counted from the first foundation, index
                // × 100 + profile + 1, by one more than 100 times the end of the foundation's
                // group. Index 0 at profile 10 gives 11 / 10401 ≈ 0.001, and index 103 at profile
                // 99 gives 10400 / 10401, just under 1. Later groups start high: index 104 at
                // profile 10 gives 10411 / 11201 ≈ 0.93. Conditions are tested from the highest
                // group start down, since each one also holds for every later group.
                index >= ADVANCED_FOUNDATION_START -> (index * PROFILE_COUNT + profile + 1).toFloat() / (foundations.size * PROFILE_COUNT + 1).toFloat()
                // Indexes 132–147 divide by 13201 + 1600 = 14801. The first branch, covering 148
                // onward, uses foundations.size, which is 16401 with the current table.
                index >= PHYSICAL_SCAN_FOUNDATION_START -> (index * PROFILE_COUNT + profile + 1).toFloat() / (ADVANCED_FOUNDATION_START * PROFILE_COUNT + 1).toFloat()
                // Indexes 112–131 divide by 13201.
                index >= EXPRESSIVE_FOUNDATION_START -> (index * PROFILE_COUNT + profile + 1).toFloat() / (PHYSICAL_SCAN_FOUNDATION_START * PROFILE_COUNT + 1).toFloat()
                // Indexes 104–111 divide by 11201, and the else branch covers 0–103 with 10401.
                index >= LEGACY_FOUNDATION_COUNT -> (index * PROFILE_COUNT + profile + 1).toFloat() / (EXPRESSIVE_FOUNDATION_START * PROFILE_COUNT + 1).toFloat()
                else -> (index * PROFILE_COUNT + profile + 1).toFloat() / (LEGACY_FOUNDATION_COUNT * PROFILE_COUNT + 1).toFloat()
            }
            // Both filter offsets are added to the already mutated cutoff, which catalogMutation
            // left within 0.10..1, and the sum is clamped to 0.08..1.
            val shapedCutoff = (base.filterCutoff + domain.filterOffset + articulation.filterOffset).coerceIn(0.08f, 1f)
            // Blends 88% of the shaped cutoff with 12% of a ramp that runs from 0.08 at frame 0 to
            // 1 at frame 1, so later table positions sit slightly higher. Example: shaped 0.50 at
            // frame 0.5 gives 0.44 + 0.54 × 0.12 = 0.5048. Both terms are already within 0.08..1,
            // so the result is too.
            val framedCutoff = (shapedCutoff * 0.88f + (0.08f + 0.92f * frame) * 0.12f).coerceIn(0.08f, 1f)
            // Clamped before it is blended in the copy below, at 82% shaped timbre plus 18% frame.
            // Example: shaped 0.60 at frame 0.93 gives 0.492 + 0.1674 = 0.6594.
            val shapedTimbre = (base.timbre + domain.timbreOffset + articulation.timbreOffset).coerceIn(0f, 1f)
            // Most fields add a domain offset, an articulation offset or both to the mutated
            // value, then clamp again. Several ranges are narrower than catalogMutation's: volume
            // 0.28..0.92, pan ±0.82, density from 0.08 and probability from 0.20. Pan keeps only
            // 55% of the mutated pan before the domain width and articulation offset are added.
            // Gate, attack, decay and release are first scaled by the articulation, and attack and
            // release then take the domain's offset. The engine index steps with the articulation
            // and the waveform index with the domain.
            base.copy(
                name = "${foundation.name} ${domain.name} ${articulation.name}",
                engineType = engineVariant(foundation.role, foundation.engineType, index, index + articulationIndex * 5, profile),
                waveform = waveformVariant(foundation.role, foundation.waveform, index + domainIndex * 3, profile),
                volume = (base.volume + domain.volumeOffset + articulation.volumeOffset).coerceIn(0.28f, 0.92f),
                pan = (base.pan * 0.55f + side * domain.panWidth + articulation.panOffset).coerceIn(-0.82f, 0.82f),
                fxSend = (base.fxSend + domain.fxOffset + articulation.fxOffset).coerceIn(0f, 1f),
                density = (base.density + articulation.densityOffset).coerceIn(0.08f, 1f),
                mutation = (base.mutation + domain.mutationOffset).coerceIn(0f, 1f),
                probability = (base.probability + articulation.probabilityOffset).coerceIn(0.20f, 1f),
                gateLength = (base.gateLength * articulation.gateScale).coerceIn(0.05f, 1f),
                attack = (base.attack * articulation.attackScale + domain.attackOffset).coerceIn(0.001f, 0.45f),
                decay = (base.decay * articulation.decayScale).coerceIn(0.001f, 4.0f),
                sustain = (base.sustain + articulation.sustainOffset).coerceIn(0f, 1f),
                release = (base.release * articulation.releaseScale + domain.releaseOffset).coerceIn(0.005f, 8f),
                filterCutoff = framedCutoff,
                timbre = (shapedTimbre * 0.82f + frame * 0.18f).coerceIn(0f, 1f)
            )
        }
    }

    /**
     * Applies one of nine signed variation presets to a recipe. Each numbered branch holds a pair
     * of values: brightness picks the first for even indexes and the second for odd ones, and a
     * few fields use one value for both. Any variation beyond 8 falls to the else branch, which
     * serves as variation 9. The suffix lookup throws first for anything below 1 or above 9.
     * Additive changes are clamped per field, while pan is replaced outright and never clamped.
     */
    private fun catalogMutation(
        source: SoundRecipe,
        index: Int,
        variation: Int,
        foundationIndex: Int = index
    ): SoundRecipe {
        // Even indexes take the "brighter" side of each variation.
        val brightness = if (index % 2 == 0) 1f else -1f
        // The suffix appears only in profiles 1–9. In catalogProfile's domain branch, the copy
        // there overwrites this name.
        val suffix = LEGACY_PROFILE_NAMES[variation - 1]
        // This when has no else branch, so adding a LaneRole entry will not compile until it gets
        // a width here. Bass is narrowest: its widest swing is 0.08 × 1.95 ≈ 0.16, against 0.38 ×
        // 1.95 ≈ 0.74 for Texture.
        val panWidth = when (source.role) {
            LaneRole.Bass -> 0.08f
            LaneRole.Hook -> 0.30f
            LaneRole.Harmony -> 0.22f
            LaneRole.Texture -> 0.38f
        }

        // Replaces the source pan instead of offsetting it. Bright and dark branches take opposite
        // signs, so foundations at adjacent table indexes land on opposite sides for the same
        // variation. Example: a Hook foundation at an even index with variation 3 gets 0.30 × 1.35
        // = 0.405, and one at an odd index gets −0.405. No multiplier exceeds 1.95, so the result
        // stays within ±0.741 without a clamp.
        val pan = when (variation) {
            1 -> panWidth * (if (brightness > 0f) -1f else 1f)
            2 -> panWidth * (if (brightness > 0f) 0.55f else -0.55f)
            3 -> panWidth * (if (brightness > 0f) 1.35f else -1.35f)
            4 -> panWidth * (if (brightness > 0f) -0.75f else 0.75f)
            5 -> panWidth * (if (brightness > 0f) 1.70f else -1.70f)
            6 -> panWidth * (if (brightness > 0f) -0.35f else 0.35f)
            7 -> panWidth * (if (brightness > 0f) 1.95f else -1.95f)
            8 -> panWidth * (if (brightness > 0f) -0.95f else 0.95f)
            else -> panWidth * (if (brightness > 0f) 1.20f else -1.20f)
        }

        // Applied in full to velocityMin but halved for velocityMax. A positive shift therefore
        // narrows the range and a negative one widens it. Example: variation 3 at an even index
        // shifts by +12, turning 88..118 into 100..124.
        val velocityShift = when (variation) {
            1 -> if (brightness > 0f) 6 else -4
            2 -> if (brightness > 0f) -10 else 8
            3 -> if (brightness > 0f) 12 else -8
            4 -> if (brightness > 0f) -14 else 10
            5 -> if (brightness > 0f) 4 else -12
            6 -> if (brightness > 0f) 16 else -6
            7 -> if (brightness > 0f) -6 else 14
            8 -> if (brightness > 0f) 9 else -14
            else -> if (brightness > 0f) -16 else 6
        }
        // Clamped to 1..127 before velocityMax uses it as its own lower bound.
        val velocityMin = (source.velocityMin + velocityShift).coerceIn(1, 127)
        // Halving uses integer division, which truncates toward zero, so a shift of 9 moves the
        // top by 4. The lower bound velocityMin keeps max ≥ min. Example: SubCellar Sine, 88..118,
        // at index 0 with variation 1 shifts by 6 and becomes 94..121.
        val velocityMax = (source.velocityMax + velocityShift / 2).coerceIn(velocityMin, 127)

        // Of the fields r sets, only role and octaveOffset pass through unchanged; everything else
        // is recomputed. Direction rotates the source's DirectionMode by variation + index % 2
        // steps in declaration order, wrapping at the end. Odd indexes therefore land one mode
        // further than even ones.
        return source.copy(
            name = "${source.name} $suffix",
            engineType = engineVariant(source.role, source.engineType, foundationIndex, index, variation),
            waveform = waveformVariant(source.role, source.waveform, index, variation),
            volume = (source.volume + when (variation) {
                // Every volume nudge stays within ±0.12, and bright and dark indexes move in
                // opposite directions. catalogProfile later narrows domain profiles to 0.28..0.92.
                1 -> if (brightness > 0f) 0.04f else -0.04f
                2 -> if (brightness > 0f) -0.06f else 0.02f
                3 -> if (brightness > 0f) 0.02f else -0.08f
                4 -> if (brightness > 0f) -0.10f else 0.06f
                5 -> if (brightness > 0f) 0.08f else -0.02f
                6 -> if (brightness > 0f) -0.03f else 0.10f
                7 -> if (brightness > 0f) -0.12f else 0.04f
                8 -> if (brightness > 0f) 0.06f else -0.10f
                else -> if (brightness > 0f) -0.05f else 0.12f
            }).coerceIn(0f, 1f),
            pan = pan,
            fxSend = (source.fxSend + when (variation) {
                // Variations 1 and 2 ignore brightness and pull the send toward the middle
                // instead. With variation 1, a send of 0.20 rises to 0.38, while 0.62 falls to
                // 0.46. Variation 2 uses a 0.45 threshold with +0.28 or −0.22. Variations 3 and 9
                // raise the send for both parities.
                1 -> if (source.fxSend <= 0.55f) 0.18f else -0.16f
                2 -> if (source.fxSend <= 0.45f) 0.28f else -0.22f
                3 -> if (brightness > 0f) 0.08f else 0.24f
                4 -> if (brightness > 0f) -0.24f else 0.12f
                5 -> if (brightness > 0f) 0.22f else -0.30f
                6 -> if (brightness > 0f) 0.34f else -0.12f
                7 -> if (brightness > 0f) -0.34f else 0.30f
                8 -> if (brightness > 0f) 0.12f else -0.26f
                else -> if (brightness > 0f) 0.38f else 0.06f
            }).coerceIn(0f, 1f),
            transpose = transposeVariant(index, variation),
            density = (source.density + when (variation) {
                // Variation 3 adds 0.10 for every foundation, and variation 9 raises density for
                // both parities. The others move it up for one parity and down for the other, by
                // at most 0.32, before the 0..1 clamp.
                1 -> if (brightness > 0f) 0.15f else -0.13f
                2 -> if (brightness > 0f) -0.20f else 0.18f
                3 -> 0.10f
                4 -> if (brightness > 0f) -0.26f else 0.24f
                5 -> if (brightness > 0f) 0.24f else -0.22f
                6 -> if (brightness > 0f) -0.08f else 0.30f
                7 -> if (brightness > 0f) 0.32f else -0.28f
                8 -> if (brightness > 0f) -0.30f else 0.12f
                else -> if (brightness > 0f) 0.18f else 0.26f
            }).coerceIn(0f, 1f),
            mutation = (source.mutation + when (variation) {
                // Variations 3, 6 and 9 only ever raise mutation, with 3 using the same 0.28 for
                // both parities. Elsewhere, bright and dark indexes move it in opposite
                // directions.
                1 -> if (brightness > 0f) 0.20f else -0.12f
                2 -> if (brightness > 0f) -0.10f else 0.24f
                3 -> 0.28f
                4 -> if (brightness > 0f) 0.34f else -0.18f
                5 -> if (brightness > 0f) -0.20f else 0.32f
                6 -> if (brightness > 0f) 0.12f else 0.38f
                7 -> if (brightness > 0f) 0.40f else -0.24f
                8 -> if (brightness > 0f) -0.26f else 0.16f
                else -> if (brightness > 0f) 0.30f else 0.42f
            }).coerceIn(0f, 1f),
            probability = (source.probability + when (variation) {
                // Variation 3 lowers probability by 0.06 for every foundation. The largest drop is
                // 0.24, and the clamp here floors at 0; domain profiles get a 0.20 floor in
                // catalogProfile.
                1 -> if (brightness > 0f) -0.08f else 0.05f
                2 -> if (brightness > 0f) 0.04f else -0.12f
                3 -> -0.06f
                4 -> if (brightness > 0f) 0.10f else -0.18f
                5 -> if (brightness > 0f) -0.16f else 0.12f
                6 -> if (brightness > 0f) 0.02f else -0.24f
                7 -> if (brightness > 0f) 0.14f else -0.20f
                8 -> if (brightness > 0f) -0.22f else 0.08f
                else -> if (brightness > 0f) -0.12f else 0.16f
            }).coerceIn(0f, 1f),
            velocityMin = velocityMin,
            velocityMax = velocityMax,
            gateLength = when (variation) {
                // In each variation, one parity multiplies the gate (shorter notes) and the other
                // adds to it (longer notes). The coerceIn applies to the whole when result.
                // SubCellar Sine's 0.66 + 0.34 at an even index with variation 4 stays at 1.00. A
                // gate of 0.16 scaled by 0.24 gives 0.0384, which is lifted to 0.05.
                1 -> if (brightness > 0f) source.gateLength * 0.72f else source.gateLength + 0.14f
                2 -> if (brightness > 0f) source.gateLength + 0.24f else source.gateLength * 0.52f
                3 -> if (brightness > 0f) source.gateLength * 0.38f else source.gateLength + 0.28f
                4 -> if (brightness > 0f) source.gateLength + 0.34f else source.gateLength * 0.44f
                5 -> if (brightness > 0f) source.gateLength * 0.56f else source.gateLength + 0.36f
                6 -> if (brightness > 0f) source.gateLength + 0.18f else source.gateLength * 0.30f
                7 -> if (brightness > 0f) source.gateLength * 0.24f else source.gateLength + 0.42f
                8 -> if (brightness > 0f) source.gateLength + 0.40f else source.gateLength * 0.68f
                else -> if (brightness > 0f) source.gateLength * 0.46f else source.gateLength + 0.20f
            }.coerceIn(0.05f, 1f),
            ratchetProbability = (source.ratchetProbability + when (variation) {
                // Every offset is zero or positive, so ratchet probability never drops. Only
                // variations 1 and 2 depend on parity.
                1 -> if (brightness > 0f) 0.12f else 0.06f
                2 -> if (brightness > 0f) 0.02f else 0.18f
                3 -> 0.22f
                4 -> 0.30f
                5 -> 0.08f
                6 -> 0.34f
                7 -> 0.16f
                8 -> 0.38f
                else -> 0.26f
            }).coerceIn(0f, 1f),
            swingAmount = (source.swingAmount + when (variation) {
                // All offsets are positive, so only an upper cap is needed. Variation 9 adds 0.44,
                // taking a 0.24 swing to 0.68, which is held at 0.65.
                1 -> if (brightness > 0f) 0.05f else 0.08f
                2 -> if (brightness > 0f) 0.14f else 0.03f
                3 -> 0.18f
                4 -> 0.22f
                5 -> 0.10f
                6 -> 0.26f
                7 -> 0.32f
                8 -> 0.38f
                else -> 0.44f
            }).coerceAtMost(0.65f),
            patternLength = patternLengthVariant(index, variation),
            direction = DirectionMode.entries[(source.direction.ordinal + variation + index % 2) % DirectionMode.entries.size],
            attack = when (variation) {
                // In variations 1–8, one parity shrinks the attack while the other stretches it
                // and adds a small floor; in variation 9, both lengthen it. The added floor makes
                // even a 0.001 attack grow noticeably: at an odd index with variation 7, 0.001 ×
                // 4.20 + 0.052 = 0.0562.
                1 -> if (brightness > 0f) source.attack * 0.60f else source.attack * 1.50f + 0.004f
                2 -> if (brightness > 0f) source.attack * 1.80f + 0.012f else source.attack * 0.45f
                3 -> if (brightness > 0f) source.attack * 0.32f else source.attack * 2.20f + 0.018f
                4 -> if (brightness > 0f) source.attack * 2.60f + 0.026f else source.attack * 0.28f
                5 -> if (brightness > 0f) source.attack * 0.48f else source.attack * 3.10f + 0.032f
                6 -> if (brightness > 0f) source.attack * 3.60f + 0.040f else source.attack * 0.72f
                7 -> if (brightness > 0f) source.attack * 0.22f else source.attack * 4.20f + 0.052f
                8 -> if (brightness > 0f) source.attack * 1.20f + 0.006f else source.attack * 0.18f
                else -> if (brightness > 0f) source.attack * 4.80f + 0.064f else source.attack * 1.08f + 0.010f
            }.coerceIn(0.001f, 0.45f),
            decay = (source.decay * when (variation) {
                // Pure scaling, with opposite directions for the two parities except in variation
                // 9, where both lengthen. A 2.80 decay at an even index with variation 9 becomes
                // 7.56 and is capped at 4.
                1 -> if (brightness > 0f) 0.68f else 1.30f
                2 -> if (brightness > 0f) 1.55f else 0.58f
                3 -> if (brightness > 0f) 0.42f else 1.85f
                4 -> if (brightness > 0f) 1.95f else 0.48f
                5 -> if (brightness > 0f) 0.82f else 2.20f
                6 -> if (brightness > 0f) 2.35f else 0.72f
                7 -> if (brightness > 0f) 0.34f else 2.55f
                8 -> if (brightness > 0f) 1.18f else 0.38f
                else -> if (brightness > 0f) 2.70f else 1.08f
            }).coerceIn(0.001f, 4f),
            sustain = (source.sustain + when (variation) {
                // Additive, by at most 0.38, clamped to 0..1. Variation 9 raises sustain for both
                // parities; every other variation raises it for one parity and lowers it for the
                // other.
                1 -> if (brightness > 0f) -0.12f else 0.10f
                2 -> if (brightness > 0f) 0.14f else -0.18f
                3 -> if (brightness > 0f) -0.22f else 0.18f
                4 -> if (brightness > 0f) 0.24f else -0.26f
                5 -> if (brightness > 0f) -0.30f else 0.22f
                6 -> if (brightness > 0f) 0.32f else -0.10f
                7 -> if (brightness > 0f) -0.36f else 0.30f
                8 -> if (brightness > 0f) 0.08f else -0.34f
                else -> if (brightness > 0f) 0.38f else 0.04f
            }).coerceIn(0f, 1f),
            release = (source.release * when (variation) {
                // Scaled like decay, but capped at 8. A 6.20 release at an even index with
                // variation 9 would become 21.08 and is held at 8.
                1 -> if (brightness > 0f) 0.70f else 1.25f
                2 -> if (brightness > 0f) 1.65f else 0.55f
                3 -> if (brightness > 0f) 0.48f else 2.10f
                4 -> if (brightness > 0f) 2.35f else 0.42f
                5 -> if (brightness > 0f) 0.62f else 2.65f
                6 -> if (brightness > 0f) 2.90f else 0.76f
                7 -> if (brightness > 0f) 0.36f else 3.15f
                8 -> if (brightness > 0f) 1.30f else 0.32f
                else -> if (brightness > 0f) 3.40f else 1.12f
            }).coerceIn(0.005f, 8f),
            filterCutoff = (source.filterCutoff + when (variation) {
                // The floor here is 0.10, above the 0.08 floor catalogProfile applies afterwards.
                // In every variation but 9, bright and dark indexes move the cutoff in opposite
                // directions, by up to 0.48.
                1 -> if (brightness > 0f) 0.16f else -0.14f
                2 -> if (brightness > 0f) -0.24f else 0.20f
                3 -> if (brightness > 0f) 0.30f else -0.22f
                4 -> if (brightness > 0f) -0.34f else 0.28f
                5 -> if (brightness > 0f) 0.38f else -0.30f
                6 -> if (brightness > 0f) -0.18f else 0.42f
                7 -> if (brightness > 0f) 0.46f else -0.36f
                8 -> if (brightness > 0f) -0.40f else 0.12f
                else -> if (brightness > 0f) 0.24f else 0.48f
            }).coerceIn(0.10f, 1f),
            timbre = (source.timbre + when (variation) {
                // Additive, by up to 0.52, clamped to 0..1. Variation 9 raises timbre for both
                // parities, and the others split by parity.
                1 -> if (brightness > 0f) 0.18f else -0.16f
                2 -> if (brightness > 0f) -0.28f else 0.24f
                3 -> if (brightness > 0f) 0.34f else -0.30f
                4 -> if (brightness > 0f) -0.38f else 0.32f
                5 -> if (brightness > 0f) 0.42f else -0.36f
                6 -> if (brightness > 0f) -0.20f else 0.46f
                7 -> if (brightness > 0f) 0.50f else -0.42f
                8 -> if (brightness > 0f) -0.46f else 0.14f
                else -> if (brightness > 0f) 0.28f else 0.52f
            }).coerceIn(0f, 1f)
        )
    }

    // Later foundation groups may pick from a wider engine pool than the earlier ones.
    private fun engineVariant(role: LaneRole, fallback: EngineType, foundationIndex: Int, index: Int, variation: Int): EngineType {
        // Each role's base pool lists the engines it may rotate through. Bass and Texture have 15
        // engines, Hook and Harmony 16. This when also lacks an else branch, so a new role needs
        // its own list here. A foundation engine missing from its role's pool is still accepted:
        // Broken Mono Bass uses NoiseTexture, which is not in the Bass list.
        val legacy = when (role) {
            LaneRole.Bass -> listOf(EngineType.SimpleSynth, EngineType.FMSynthLite, EngineType.SupersawLite, EngineType.Drone, EngineType.WaveSample, EngineType.PingFilterDrum, EngineType.LoFiOscillator, EngineType.KarplusPluck, EngineType.ResonantBell, EngineType.PhaseFoldLead, EngineType.FormantPad, EngineType.AdditiveOrgan, EngineType.HardSyncLead, EngineType.ResonantBass, EngineType.PhaseDistortion)
            LaneRole.Hook -> listOf(EngineType.FMSynthLite, EngineType.SupersawLite, EngineType.WaveSample, EngineType.PingFilterDrum, EngineType.GranularTexture, EngineType.MemoryLooper, EngineType.LoFiOscillator, EngineType.KarplusPluck, EngineType.ResonantBell, EngineType.PhaseFoldLead, EngineType.FormantPad, EngineType.AdditiveOrgan, EngineType.HardSyncLead, EngineType.ResonantBass, EngineType.PhaseDistortion, EngineType.SimpleSynth)
            LaneRole.Harmony -> listOf(EngineType.SupersawLite, EngineType.Drone, EngineType.SimpleSynth, EngineType.FMSynthLite, EngineType.WaveSample, EngineType.GranularTexture, EngineType.MemoryLooper, EngineType.KarplusPluck, EngineType.ResonantBell, EngineType.PhaseFoldLead, EngineType.FormantPad, EngineType.AdditiveOrgan, EngineType.HardSyncLead, EngineType.LoFiOscillator, EngineType.ResonantBass, EngineType.PhaseDistortion)
            LaneRole.Texture -> listOf(EngineType.NoiseTexture, EngineType.GranularTexture, EngineType.MemoryLooper, EngineType.LoFiOscillator, EngineType.PingFilterDrum, EngineType.FMSynthLite, EngineType.Drone, EngineType.FormantPad, EngineType.PhaseFoldLead, EngineType.AdditiveOrgan, EngineType.HardSyncLead, EngineType.KarplusPluck, EngineType.WaveSample, EngineType.ResonantBass, EngineType.PhaseDistortion)
        }
        // The three extension lists are appended in group order. A foundation's pool therefore
        // holds its own group's engines plus every earlier group's, never a later group's. For
        // Bass the pool grows from 15 to 20, 24 and 26 engines.
        val expressive = listOf(EngineType.VosimVoice, EngineType.ModalMembrane, EngineType.RingCluster, EngineType.BitLogic, EngineType.WaveTerrain)
        val physicalScan = listOf(EngineType.WaveguideBrass, EngineType.BowedString, EngineType.VectorMorph, EngineType.CombResonator)
        val advanced = listOf(EngineType.ScannedWavetable, EngineType.ParticleResonator)
        // The pool is chosen by foundationIndex, not index, because index can arrive shifted: by
        // domainIndex × 7 through catalogMutation, or by articulationIndex × 5 from
        // catalogProfile. Foundation 103 with domain index 8 would otherwise read as 159 and reach
        // the advanced pool.
        val pool = when {
            foundationIndex >= ADVANCED_FOUNDATION_START -> legacy + expressive + physicalScan + advanced
            foundationIndex >= PHYSICAL_SCAN_FOUNDATION_START -> legacy + expressive + physicalScan
            foundationIndex >= EXPRESSIVE_FOUNDATION_START -> legacy + expressive
            else -> legacy
        }
        // When the fallback engine is not in the pool, indexOf returns −1 and the start becomes
        // index itself. This is the path Broken Mono Bass takes.
        val start = pool.indexOf(fallback).takeIf { it >= 0 } ?: index
        // Steps variation × 3 + index past the start, wrapping around the pool. SubCellar Sine
        // (index 0, SimpleSynth at Bass position 0) with profile 1 gives (0 + 3 + 0) % 15 = 3,
        // Drone. For profile 57, catalogProfile passes index 0 + 7 × 5 = 35, giving (0 + 171 + 35)
        // % 15 = 11, AdditiveOrgan. Broken Mono Bass (index 7) with profile 1 starts at 7 and
        // gives (7 + 3 + 7) % 15 = 2, SupersawLite.
        return pool[(start + variation * 3 + index) % pool.size]
    }

    private fun waveformVariant(role: LaneRole, fallback: Waveform, index: Int, variation: Int): Waveform {
        // Texture rotates through every Waveform entry, including Noise. The other roles rotate
        // only among these four, so a non-Texture recipe never ends up with Noise.
        val waveforms = if (role == LaneRole.Texture) Waveform.entries else listOf(Waveform.Sine, Waveform.Saw, Waveform.Square, Waveform.Triangle)
        // A fallback that is not in the list starts the rotation at index instead.
        val start = waveforms.indexOf(fallback).takeIf { it >= 0 } ?: index
        // SubCellar Sine at index 0 with variation 1 gives (0 + 1 + 0) % 4 = 1, Saw. In
        // catalogProfile's call, index becomes index + domainIndex × 3, which leaves index % 3
        // unchanged. Across domains, the waveform therefore shifts only through the profile number
        // itself.
        return waveforms[(start + variation + index % 3) % waveforms.size]
    }

    /**
     * Selects a transpose from a fixed four-entry row per variation, using index % 4. It replaces
     * the source's transpose instead of adding to it. Example: index 5 with variation 2 takes
     * entry 1 of that row, −7. For domain profiles, index is shifted by domainIndex × 7, so one
     * foundation lands in different columns across domains.
     */
    private fun transposeVariant(index: Int, variation: Int): Int = when (variation) {
        1 -> intArrayOf(-5, 2, 5, -2)[index % 4]
        2 -> intArrayOf(7, -7, 12, -12)[index % 4]
        3 -> intArrayOf(3, -3, 10, -10)[index % 4]
        4 -> intArrayOf(-12, 0, 7, -5)[index % 4]
        5 -> intArrayOf(12, -2, 4, -9)[index % 4]
        6 -> intArrayOf(-7, 5, 9, -12)[index % 4]
        7 -> intArrayOf(0, -10, 2, 11)[index % 4]
        8 -> intArrayOf(5, -5, 12, -3)[index % 4]
        else -> intArrayOf(-9, 3, -12, 7)[index % 4]
    }

    /**
     * Uses the same four-column selection for pattern length, replacing the foundation's own
     * value. The [index % 4] lookup applies to whichever row the when returns. Index 3 with
     * variation 7 gives 64, the longest value. Index 0 with variation 2 or 4 gives 8, the
     * shortest.
     */
    private fun patternLengthVariant(index: Int, variation: Int): Int = when (variation) {
        1 -> intArrayOf(12, 20, 24, 32)
        2 -> intArrayOf(8, 16, 28, 32)
        3 -> intArrayOf(16, 24, 32, 48)
        4 -> intArrayOf(8, 12, 20, 28)
        5 -> intArrayOf(24, 32, 40, 48)
        6 -> intArrayOf(10, 18, 26, 34)
        7 -> intArrayOf(16, 32, 48, 64)
        8 -> intArrayOf(14, 22, 30, 38)
        else -> intArrayOf(20, 28, 36, 44)
    }[index % 4]

    /**
     * Positional shorthand that keeps the table to one line per foundation. It orders parameters
     * differently from the named SoundRecipe arguments, so an edit must follow this parameter
     * list, not the constructor's. pan and transpose default to 0 for any entry that omits them,
     * and catalogMutation replaces both for every derived profile.
     */
    private fun r(
        name: String,
        role: LaneRole,
        engineType: EngineType,
        waveform: Waveform,
        volume: Float,
        fxSend: Float,
        octaveOffset: Int,
        density: Float,
        mutation: Float,
        probability: Float,
        velocityMin: Int,
        velocityMax: Int,
        gateLength: Float,
        ratchetProbability: Float,
        swingAmount: Float,
        patternLength: Int,
        direction: DirectionMode,
        attack: Float,
        decay: Float,
        sustain: Float,
        release: Float,
        filterCutoff: Float,
        timbre: Float,
        pan: Float = 0f,
        transpose: Int = 0
    ): SoundRecipe = SoundRecipe(
        name = name,
        role = role,
        engineType = engineType,
        waveform = waveform,
        volume = volume,
        pan = pan,
        fxSend = fxSend,
        octaveOffset = octaveOffset,
        transpose = transpose,
        density = density,
        mutation = mutation,
        probability = probability,
        velocityMin = velocityMin,
        velocityMax = velocityMax,
        gateLength = gateLength,
        ratchetProbability = ratchetProbability,
        swingAmount = swingAmount,
        patternLength = patternLength,
        direction = direction,
        attack = attack,
        decay = decay,
        sustain = sustain,
        release = release,
        filterCutoff = filterCutoff,
        timbre = timbre
    )

}

/**
 * These constants split the table into groups by position: 0–103, 104–111, 112–131, 132–147, and
 * 148 to the end. engineVariant widens the engine pool at 112, 132 and 148. catalogProfile's frame
 * denominator changes at 104, 112, 132 and 148, so the 104 split affects only frame. Inserting or
 * reordering entries moves foundations across these lines and changes index parity, so existing
 * profile numbers then yield different recipes.
 */
private const val LEGACY_FOUNDATION_COUNT = 104
private const val EXPRESSIVE_FOUNDATION_START = 112
/**
 * The first profile built from a domain and an articulation. It equals 1 +
 * LEGACY_PROFILE_NAMES.size, so the plain-mutation and domain profile ranges meet without gap or
 * overlap.
 */
private const val PROFILE_DOMAIN_START = 10
private const val PHYSICAL_SCAN_FOUNDATION_START = 132
private const val ADVANCED_FOUNDATION_START = 148

/**
 * Nine suffixes, one per variation in order. The list's size also sets how many profiles are plain
 * mutations and the cycle length that baseProfile wraps on.
 */
private val LEGACY_PROFILE_NAMES = listOf(
    "Mutation", "Reflection", "Overgrowth", "Circuit", "Bloom",
    "Prism", "Shadow", "Kinetic", "Eclipse",
)

/**
 * Nine domains, selected by the tens digit of profile − 10. Each entry supplies the offsets and
 * pan width that catalogProfile reads by name. Nine domains times ten articulations give the 90
 * profiles from 10 to 99.
 */
private val PROFILE_DOMAINS = listOf(
    ProfileDomain("Analog", 0.02f, 0.08f, -0.04f, -0.08f, 0.002f, 0.02f, -0.10f, -0.12f),
    ProfileDomain("Digital", -0.02f, 0.16f, 0.02f, 0.14f, 0.0f, -0.02f, 0.16f, 0.22f),
    ProfileDomain("Glass", -0.04f, 0.22f, 0.10f, 0.08f, 0.0f, 0.08f, 0.28f, 0.34f),
    ProfileDomain("Organic", 0.01f, 0.12f, 0.04f, -0.04f, 0.006f, 0.10f, -0.02f, -0.08f),
    ProfileDomain("Tape", -0.06f, 0.18f, 0.14f, 0.12f, 0.010f, 0.16f, -0.22f, -0.24f),
    ProfileDomain("Metallic", -0.08f, 0.26f, 0.06f, 0.20f, 0.0f, -0.04f, 0.34f, 0.42f),
    ProfileDomain("Air", -0.10f, 0.32f, 0.22f, 0.06f, 0.018f, 0.24f, 0.18f, 0.10f),
    ProfileDomain("Deep", 0.05f, 0.06f, -0.10f, -0.12f, 0.004f, 0.12f, -0.30f, -0.34f),
    ProfileDomain("Fractured", -0.12f, 0.36f, 0.18f, 0.28f, 0.0f, -0.08f, 0.24f, 0.30f),
)

/**
 * Ten articulations, selected by the units digit of profile − 10. In catalogProfile they scale
 * gate, attack, decay and release, and add offsets to the other shaped fields.
 */
private val PROFILE_ARTICULATIONS = listOf(
    ProfileArticulation("Pluck", 0.02f, -0.04f, -0.06f, 0.12f, 0.020f, 0.34f, 0.24f, 0.48f, -0.34f, 0.34f, 0.10f, 0.08f),
    ProfileArticulation("Pulse", 0.04f, 0.04f, -0.08f, 0.18f, 0.040f, 0.52f, 0.36f, 0.66f, -0.22f, 0.46f, 0.14f, 0.18f),
    ProfileArticulation("Key", 0.01f, -0.02f, -0.02f, 0.02f, 0.020f, 0.68f, 0.58f, 0.82f, -0.08f, 0.72f, 0.04f, 0.04f),
    ProfileArticulation("Lead", 0.05f, 0.08f, 0.0f, 0.10f, 0.040f, 0.84f, 0.72f, 0.92f, 0.06f, 0.84f, 0.12f, 0.14f),
    ProfileArticulation("Pad", -0.04f, -0.06f, 0.14f, -0.14f, 0.060f, 1.10f, 2.20f, 1.70f, 0.20f, 2.40f, -0.08f, -0.06f),
    ProfileArticulation("Drone", -0.06f, 0.02f, 0.20f, -0.22f, 0.080f, 1.22f, 3.40f, 2.20f, 0.28f, 3.20f, -0.14f, -0.10f),
    ProfileArticulation("Percussive", 0.06f, 0.06f, -0.12f, 0.22f, -0.080f, 0.22f, 0.18f, 0.32f, -0.46f, 0.24f, 0.18f, 0.24f),
    ProfileArticulation("Breath", -0.10f, -0.10f, 0.18f, -0.08f, -0.020f, 0.92f, 1.40f, 1.30f, 0.12f, 1.80f, -0.12f, 0.02f),
    ProfileArticulation("Motion", -0.02f, 0.12f, 0.12f, 0.14f, -0.040f, 0.74f, 0.90f, 1.18f, 0.02f, 1.36f, 0.06f, 0.20f),
    ProfileArticulation("Ritual", 0.0f, 0.0f, 0.24f, -0.04f, 0.0f, 1.0f, 2.60f, 1.90f, 0.24f, 2.80f, -0.04f, 0.12f),
)
