/*
 * Checks SplitMix64's determinism per seed, reset and fork, the ranges of nextInt, nextFloat and
 * chance, and midiNoteToFrequency against equal temperament from A4 = 440 Hz.
 */
package com.evsatra.operonsplicer.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class SplitMix64Test {
    /**
     * Draws n longs in turn, advancing the generator.
     */
    private fun SplitMix64.longs(n: Int) = List(n) { nextLong() }

    @Test
    fun sameSeedGivesSameStreamAndResetRestartsIt() {
        val a = SplitMix64(42L)
        assertEquals(SplitMix64(42L).longs(8), a.longs(8))
        assertNotEquals(SplitMix64(43L).longs(8), SplitMix64(42L).longs(8))
        // reset reseeds the same instance, so its stream starts again.
        a.reset(42L)
        assertEquals(SplitMix64(42L).longs(8), a.longs(8))
    }

    @Test
    fun forkNeitherAdvancesNorDependsOnLaterParentUse() {
        val parent = SplitMix64(7L)
        val reference = SplitMix64(7L)
        val child = parent.fork(1L)
        val childStream = child.longs(4)
        // Forking and draining the child leave the parent's stream untouched.
        assertEquals(reference.longs(4), parent.longs(4))
        // A fork from the same state and key repeats; another key gives another stream.
        val sameState = SplitMix64(7L)
        assertEquals(childStream, sameState.fork(1L).longs(4))
        assertNotEquals(childStream, SplitMix64(7L).fork(2L).longs(4))
        assertNotEquals(childStream, SplitMix64(7L).longs(4))
    }

    @Test
    fun nextIntStaysInRangeAndRejectsNonPositiveBounds() {
        val rng = SplitMix64(99L)
        // 2,000 draws at bound 7 must stay within 0..6 and hit every one of the seven values.
        val seen = List(2_000) { rng.nextInt(7) }
        assertTrue(seen.all { it in 0..6 })
        assertEquals((0..6).toSet(), seen.toSet())
        assertTrue(List(200) { rng.nextInt(Int.MAX_VALUE) }.all { it >= 0 })
        // Bound 1 leaves only 0, and bounds of 0 or less throw IllegalArgumentException.
        assertEquals(0, rng.nextInt(1))
        assertThrows(IllegalArgumentException::class.java) { rng.nextInt(0) }
        assertThrows(IllegalArgumentException::class.java) { rng.nextInt(-3) }
    }

    @Test
    fun nextFloatIsUnitIntervalAndChanceHonoursItsEnds() {
        val rng = SplitMix64(5L)
        assertTrue(List(2_000) { rng.nextFloat() }.all { it >= 0f && it < 1f })
        // Over 500 draws each, chance(0f) must never fire and chance(1f) must always fire.
        assertFalse(List(500) { rng.chance(0f) }.any { it })
        assertTrue(List(500) { rng.chance(1f) }.all { it })
    }

    @Test
    fun midiNoteFrequencyIsEqualTemperedFromA440() {
        assertEquals(440f, midiNoteToFrequency(69), 1e-3f)
        // Frequency is 440 × 2^((n − 69) / 12): note 81 is an octave up at 880 Hz, and note 60 is
        // 440 × 2^(−0.75) ≈ 261.63 Hz.
        assertEquals(880f, midiNoteToFrequency(81), 1e-3f)
        assertEquals(261.6256f, midiNoteToFrequency(60), 1e-3f)
    }
}
