/*
 * Checks that PatternGenerator is deterministic per seed, never returns a silent pattern, sizes
 * patterns from the lane, and that its euclidean helper spreads hits evenly. Each test builds
 * lanes through lane() and passes the same default HarmonyState. The tests then compare whole
 * Pattern values, so any change to Pattern equality changes what these assertions mean. The role
 * and style loops run over every LaneRole and PatternStyle entry, so a new enum value is covered
 * without editing the tests.
 */
package com.evsatra.operonsplicer.sequencer

import com.evsatra.operonsplicer.music.HarmonyState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PatternGeneratorTest {
    private val harmony = HarmonyState()

    /**
     * Only role, density and length vary, so differences between generated patterns come from
     * those inputs, the seed and the style.
     */
    private fun lane(role: LaneRole, density: Float = 0.5f, length: Int = 16) =
        Lane(id = "A", name = "A", role = role, midiChannel = 1, density = density, patternLength = length)

    @Test
    fun sameSeedGivesSamePatternAndSeedsMatter() {
        // For every role and style pair, the same seed must give an equal pattern. Seeds 1 to 6
        // must also give at least two distinct patterns, so the seed cannot be ignored.
        for (role in LaneRole.entries) for (style in PatternStyle.entries) {
            val l = lane(role)
            val first = PatternGenerator.generateWithStyle(l, harmony, 1234L, style)
            assertEquals("$role/$style", first, PatternGenerator.generateWithStyle(l, harmony, 1234L, style))
            val distinct = (1L..6L).map { PatternGenerator.generateWithStyle(l, harmony, it, style) }.toSet()
            assertTrue("$role/$style", distinct.size > 1)
        }
        val l = lane(LaneRole.Hook)
        assertEquals(PatternGenerator.generateVaried(l, harmony, 77L), PatternGenerator.generateVaried(l, harmony, 77L))
    }

    @Test
    fun neverFullySilentAndLengthFollowsTheLane() {
        // Density 0 is the sparsest request, yet every combination must still have an active step.
        // Length 100 is expected to give 64 steps and length 1 to give 1 step.
        for (role in LaneRole.entries) for (style in PatternStyle.entries) for (length in listOf(1, 5, 16, 100)) {
            for (seed in 0L..7L) {
                val pattern = PatternGenerator.generateWithStyle(lane(role, density = 0f, length = length), harmony, seed, style)
                assertEquals(length.coerceAtMost(64), pattern.steps.size)
                assertTrue("$role/$style/$length/$seed", pattern.steps.any { it.active })
                // A generated pattern must already equal its sanitized form.
                assertEquals(pattern, pattern.sanitized())
            }
        }
    }

    @Test
    fun euclideanHitsExactlyThePulsesSpreadAsEvenlyAsPossible() {
        for (length in 1..32) for (pulses in 0..length) {
            val hits = PatternGenerator.euclidean(length, pulses).withIndex().filter { it.value }.map { it.index }
            assertEquals("$pulses/$length", pulses, hits.size)
            if (pulses > 1) {
                // The last gap wraps from the final hit back to the first. For 3 hits in 8 steps
                // (0, 3, 6) the gaps are 3, 3 and 8 - 6 + 0 = 2, and a spread of at most 1 counts
                // as even.
                val gaps = hits.zipWithNext { a, b -> b - a } + (hits.first() + length - hits.last())
                assertTrue("$pulses/$length gaps $gaps", gaps.max() - gaps.min() <= 1)
            }
        }
        assertEquals(listOf(0, 3, 6), PatternGenerator.euclidean(8, 3).withIndex().filter { it.value }.map { it.index })
        // Rotation shifts the hits forward, and rotation -8 is a whole turn of 8 steps, so the
        // hits match rotation 0.
        assertEquals(listOf(1, 4, 7), PatternGenerator.euclidean(8, 3, rotation = 1).withIndex().filter { it.value }.map { it.index })
        assertEquals(listOf(0, 3, 6), PatternGenerator.euclidean(8, 3, rotation = -8).withIndex().filter { it.value }.map { it.index })
        // Pulse counts clamp: 20 pulses in 8 steps fill every step and -1 pulses fill none. Length
        // 0 still yields one step and length 100 caps at 64.
        assertEquals(List(8) { true }, PatternGenerator.euclidean(8, 20))
        assertEquals(List(8) { false }, PatternGenerator.euclidean(8, -1))
        assertEquals(1, PatternGenerator.euclidean(0, 1).size)
        assertEquals(64, PatternGenerator.euclidean(100, 3).size)
    }

    @Test
    fun euclideanStyleSoundsTwelveToEightyPercentByDensity() {
        fun active(density: Float) = PatternGenerator
            .generateWithStyle(lane(LaneRole.Hook, density), harmony, 5L, PatternStyle.Euclidean)
            .steps.count { it.active }
        // With the default 16 steps, the counts match rounding 12% and 80% at the ends: 0.12 × 16
        // = 1.92 gives 2, and 0.8 × 16 = 12.8 gives 13.
        assertEquals(2, active(0f))
        assertEquals(7, active(0.5f))
        assertEquals(13, active(1f))
    }
}
