/*
 * Checks DefaultPresets.all, which holds the five hand-built presets followed by 31 from
 * ExpandedPresetLibrary. Each preset must already be sanitized and have lanes A–D with active
 * steps and slot 0 matching the pattern. PresetJsonCodec must round-trip a preset, and decoding
 * clamps values and ignores unknown keys.
 */
package com.evsatra.operonsplicer.presets

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PresetsTest {
    companion object {
        /**
         * JUnit makes a new instance per test, so the list lives in the companion and is built
         * once for the class.
         */
        private val presets by lazy { DefaultPresets.all() }
    }

    @Test
    fun allBuildsTheFiveHandBuiltPresetsThenTheExpandedLibrary() {
        val names = presets.map { it.metadata.variantName }
        assertEquals(
            listOf("Neon Minor Drift", "Industrial Glass", "Lo-Fi Orbit", "Drone Cathedral", "Broken Clockwork"),
            names.take(5),
        )
        assertEquals(ExpandedPresetLibrary.all(), presets.drop(5))
        assertEquals(31, presets.size - 5)
        // Every variant name is unique.
        assertEquals(names.size, names.toSet().size)
        presets.forEach { preset ->
            assertEquals(preset.metadata.variantName, preset, preset.sanitized())
            assertEquals(listOf("A", "B", "C", "D"), preset.lanes.map { it.id })
            assertTrue(preset.lanes.all { lane -> lane.pattern.steps.any { it.active } })
            assertTrue(preset.lanes.all { lane -> lane.patternSlots.first() == lane.pattern })
        }
        presets.drop(5).forEach { preset ->
            // Bass (role 0) keeps the preset seed; every lane gets its own seed.
            assertEquals(preset.metadata.recombineSeed, preset.lanes[0].seed)
            assertEquals(4, preset.lanes.map { it.seed }.toSet().size)
        }
    }

    @Test
    fun presetJsonRoundTrips() {
        // Index 9 comes from the expanded library.
        assertEquals(presets[9], PresetJsonCodec.decode(PresetJsonCodec.encode(presets[9])))
    }

    @Test
    fun presetDecodeSanitizesAndSkipsUnknownKeys() {
        // futureField is ignored and an empty lanes list is accepted. Out-of-range values clamp:
        // volume 3 → 1, bpm 999 → 240, swing −1 → 0, feedback 5 → 0.92, grain size 5 → 20.
        val decoded = PresetJsonCodec.decode(
            """{"masterVolume":3,"futureField":1,"lanes":[],
               "transport":{"bpm":999,"swing":-1},"fx":{"delayFeedback":5,"grainSizeMs":5}}""",
        )
        assertEquals(listOf(1f, 240f, 0f, 0.92f, 20f), with(decoded) {
            listOf(masterVolume, transport.bpm, transport.swing, fx.delayFeedback, fx.grainSizeMs)
        })
    }
}
