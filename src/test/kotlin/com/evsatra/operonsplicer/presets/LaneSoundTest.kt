/*
 * Tests lane sound records. LaneSoundEntry.sanitized checks the id and validates and normalizes
 * name and tags, LaneSoundPatch.sanitized rejects non-finite values and clamps the rest, applyTo
 * and fromLane move sound fields between a patch and a Lane, and LaneSoundJsonCodec round-trips
 * entries and bounds text length.
 */
package com.evsatra.operonsplicer.presets

import com.evsatra.operonsplicer.sequencer.EngineType
import com.evsatra.operonsplicer.sequencer.Lane
import com.evsatra.operonsplicer.sequencer.LaneRole
import com.evsatra.operonsplicer.sequencer.Waveform
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class LaneSoundTest {
    private val patch = LaneSoundPatch(EngineType.FMSynthLite, Waveform.Square, 0.01f, 0.2f, 0.5f, 0.3f, 0.6f, 0.4f, soundSeed = 9L)
    private val id1 = "0123abcd-0000-4000-8000-00000000abcd"

    private fun invalid(block: () -> Unit) = assertThrows(IllegalArgumentException::class.java, block)
    private fun entry(id: String = id1, name: String = "ok", tags: Set<String> = emptySet()) = LaneSoundEntry(id, name, patch, tags)

    @Test
    fun entryValidatesIdNameAndTagsThenNormalizes() {
        // The name is trimmed. Tags are trimmed and lowercased, so " Bass" and "bass " merge into
        // one.
        val clean = entry(name = "  Glass Bass ", tags = setOf(" Bass", "bass ", "METAL")).sanitized()
        assertEquals("Glass Bass" to listOf("bass", "metal"), clean.name to clean.tags.toList())
        // Ids must be lowercase UUIDs: uppercase, path-prefixed and empty ids throw.
        listOf(id1.uppercase(), "../$id1", "").forEach { invalid { entry(id = it).sanitized() } }
        // Blank names, 81 characters and tabs are rejected, while exactly 80 characters passes.
        listOf("   ", "x".repeat(81), "tab\there").forEach { invalid { entry(name = it).sanitized() } }
        entry(name = "x".repeat(80)).sanitized()
        // Rejected: thirteen tags, a 25-character tag, and a blank tag.
        listOf((1..13).map { "t$it" }.toSet(), setOf("y".repeat(25)), setOf(" ")).forEach { invalid { entry(tags = it).sanitized() } }
        // create already produces a sanitized entry.
        val created = LaneSoundEntry.create("New", patch)
        assertEquals(created, created.sanitized())
    }

    @Test
    fun patchRejectsNonFiniteValuesClampsTheRestAndCarriesOnlySoundFields() {
        // Non-finite values throw instead of being clamped.
        invalid { patch.copy(attack = Float.NaN).sanitized() }
        invalid { patch.copy(velocityExpression = Float.POSITIVE_INFINITY).sanitized() }
        // attack 0 rises to 0.001, release 10 drops to 8, sustain −1 rises to 0, and
        // velocityExpression 2 drops to 1.
        val clamped = patch.copy(attack = 0f, release = 10f, sustain = -1f, velocityExpression = 2f).sanitized()
        assertEquals(listOf(0.001f, 8f, 0f, 1f), listOf(clamped.attack, clamped.release, clamped.sustain, clamped.velocityExpression))
        val lane = Lane(id = "B", name = "Hook", role = LaneRole.Hook, midiChannel = 2, volume = 0.3f, seed = 44L)
        // applyTo clamps as well (release 10 becomes 8) and leaves id, name, role, channel, volume
        // and seed as they were.
        val applied = patch.copy(release = 10f).applyTo(lane)
        assertEquals(lane.copy(engineType = EngineType.FMSynthLite, waveform = Waveform.Square, attack = 0.01f, decay = 0.2f,
            sustain = 0.5f, release = 8f, filterCutoff = 0.6f, timbre = 0.4f, soundSeed = 9L), applied)
        assertEquals(44L, LaneSoundPatch.fromLane(lane).soundSeed) // missing soundSeed falls back to the lane seed
    }

    @Test
    fun jsonCodecRoundTripsAndRejectsOversizedText() {
        val saved = LaneSoundEntry(id1, "Glass", patch, setOf("soft"), favorite = true)
        val text = LaneSoundJsonCodec.encode(saved)
        // Decoding trims the padded name, so the result equals the saved entry.
        assertEquals(saved, LaneSoundJsonCodec.decode(text.replace("\"Glass\"", "\" Glass \"")))
        // Text longer than MAX_JSON_LENGTH is rejected.
        invalid { LaneSoundJsonCodec.decode(text + " ".repeat(LaneSoundJsonCodec.MAX_JSON_LENGTH)) }
    }
}
