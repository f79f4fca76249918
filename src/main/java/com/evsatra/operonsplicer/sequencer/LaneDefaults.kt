/*
 * Builds the starting set of four lanes: bass, hook, harmony and texture. Each lane gets its own
 * MIDI channel, octave offset, filter, effects send, engine, waveform, gate length and fixed seed.
 * Each lane's pattern is then filled by passing that lane, the given harmony and the lane's own
 * seed to PatternGenerator.
 */
package com.evsatra.operonsplicer.sequencer

import com.evsatra.operonsplicer.music.HarmonyState

object LaneDefaults {
    /**
     * The harmony argument defaults to a freshly built HarmonyState, so callers can omit it and
     * still get generated patterns.
     */
    fun createDefaultLanes(harmony: HarmonyState = HarmonyState()): List<Lane> = listOf(
        Lane(
            id = "A",
            name = "Bass",
            role = LaneRole.Bass,
            midiChannel = 1,
            octaveOffset = -2,
            filterCutoff = 0.38f,
            fxSend = 0.18f,
            velocityMin = 82,
            velocityMax = 118,
            engineType = EngineType.SimpleSynth,
            waveform = Waveform.Square,
            gateLength = 0.42f,
            seed = 0x00B455L
        ),
        Lane(
            id = "B",
            name = "Hook",
            role = LaneRole.Hook,
            midiChannel = 2,
            octaveOffset = 0,
            filterCutoff = 0.58f,
            fxSend = 0.28f,
            engineType = EngineType.SupersawLite,
            waveform = Waveform.Saw,
            gateLength = 0.72f,
            seed = 0x04800CL
        ),
        Lane(
            id = "C",
            name = "Harmony",
            role = LaneRole.Harmony,
            midiChannel = 3,
            octaveOffset = -1,
            filterCutoff = 0.42f,
            fxSend = 0.20f,
            engineType = EngineType.FMSynthLite,
            waveform = Waveform.Triangle,
            gateLength = 0.50f,
            seed = 0x00C001L
        ),
        Lane(
            id = "D",
            name = "Texture",
            role = LaneRole.Texture,
            midiChannel = 4,
            octaveOffset = 1,
            filterCutoff = 0.46f,
            fxSend = 0.48f,
            engineType = EngineType.GranularTexture,
            waveform = Waveform.Noise,
            gateLength = 0.78f,
            seed = 0x007EADL
        )
    ).map { lane ->
        val generated = PatternGenerator.generate(lane, harmony, lane.seed)
        // copy keeps every other field and sets the generated pattern both as the active pattern
        // and as the only entry in patternSlots, so the slot list starts with one slot equal to
        // the active pattern.
        lane.copy(pattern = generated, patternSlots = listOf(generated))
    }
}
