package com.evsatra.operonsplicer.sequencer

import com.evsatra.operonsplicer.music.HarmonyState

/**
 * Four lanes with ids A to D, one for each LaneRole.
 */
object LaneDefaults {
    /**
     * Each lane's pattern is built from its own fixed seed and the given harmony, so changing a
     * seed changes that lane's default pattern.
     */
    fun createDefaultLanes(harmony: HarmonyState = HarmonyState()): List<Lane> = listOf(
        Lane(
            id = "A",
            name = "Bass",
            role = LaneRole.Bass,
            color = 1,
            octave = -2,
            filter = 0.38f,
            reverb = 0.18f,
            minVelocity = 82,
            maxVelocity = 118,
            engine = EngineType.SimpleSynth,
            waveform = Waveform.Square,
            legato = 0.42f,
            seed = 0x00B455L
        ),
        Lane(
            id = "B",
            name = "Hook",
            role = LaneRole.Hook,
            color = 2,
            octave = 0,
            filter = 0.58f,
            reverb = 0.28f,
            engine = EngineType.SupersawLite,
            waveform = Waveform.Saw,
            legato = 0.72f,
            seed = 0x04800CL
        ),
        Lane(
            id = "C",
            name = "Harmony",
            role = LaneRole.Harmony,
            color = 3,
            gateStart = 0.50f,
            octave = -1,
            filter = 0.42f,
            reverb = 0.20f,
            engine = EngineType.FMSynthLite,
            waveform = Waveform.Triangle,
            legato = 0.50f,
            seed = 0x00C001L
        ),
        Lane(
            id = "D",
            name = "Texture",
            role = LaneRole.Texture,
            color = 4,
            gateStart = 0.42f,
            gateEnd = 0.72f,
            octave = 1,
            filter = 0.46f,
            reverb = 0.48f,
            delay = 0.78f,
            engine = EngineType.GranularTexture,
            waveform = Waveform.Noise,
            legato = 0.78f,
            seed = 0x007EADL
        )
    ).map { lane ->
        val generated = PatternGenerator.generate(lane, harmony, lane.seed)
        // The generated pattern becomes both the active pattern and the only entry in the pattern
        // list, so the two start out matching.
        lane.copy(pattern = generated, patterns = listOf(generated))
    }
}
