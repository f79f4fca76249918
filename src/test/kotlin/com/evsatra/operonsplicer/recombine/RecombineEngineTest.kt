package com.evsatra.operonsplicer.recombine

import com.evsatra.operonsplicer.presets.DefaultPresets
import com.evsatra.operonsplicer.presets.VariantState
import com.evsatra.operonsplicer.sequencer.Lane
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

/**
 * Tests RecombineEngine.recombine and transform on Neon Minor Drift, always with amounts 0.6 and
 * 0.5. Results must repeat exactly for the same input and report their seed in metadata. Lane
 * locks and field locks must hold, each domain must touch only its own material, the Recombine
 * transform must rotate pattern material among unlocked lanes, and related variation must write
 * only into the active slot. sound, steps and material group lane fields for comparing them.
 */
class RecombineEngineTest {
    companion object {
        /**
         * Built once for the class, since JUnit makes a new instance per test.
         */
        private val base: VariantState by lazy { DefaultPresets.neonMinorDrift() }
    }

    /**
     * No locks set: the tests below show unlocked material changing.
     */
    private val open = RecombineLockSet()
    /**
     * A null seed lets the engine pick one, and seedUsed reports it.
     */
    private fun recombine(domain: RecombineDomain, locks: RecombineLockSet = open, related: Boolean = false, from: VariantState = base, seed: Long? = null) =
        RecombineEngine.recombine(from, RecombineRequest(domain, 0.6f, 0.5f, locks, seed), related)
    private fun transform(kind: TransformKind, locks: RecombineLockSet = open, related: Boolean = false, from: VariantState = base) =
        RecombineEngine.transform(from, TransformRequest(kind, 0.6f, 0.5f, locks, stayRelated = related))
    private fun Lane.sound() = listOf(engineType, waveform, attack, decay, sustain, release, filterCutoff, timbre)
    private fun Lane.steps() = listOf(pattern, patternSlots, patternLength, seed)
    /**
     * material is the step fields plus density, direction and transpose: what the Recombine
     * transform moves between lanes.
     */
    private fun Lane.material() = steps() + listOf(density, direction, transpose)

    @Test
    fun sameRequestOnSameVariantGivesSameResult() {
        // Every domain and transform, related or not, runs twice and must give equal results, with
        // seedUsed stored as metadata.recombineSeed.
        for (domain in RecombineDomain.entries) for (related in listOf(false, true)) {
            val first = recombine(domain, related = related)
            assertEquals("$domain/$related", first, recombine(domain, related = related))
            assertEquals(first.seedUsed, first.variant.metadata.recombineSeed)
            assertEquals(first.variant, first.variant.sanitized())
        }
        for (kind in TransformKind.entries) for (related in listOf(false, true)) {
            val first = transform(kind, related = related)
            assertEquals("$kind/$related", first, transform(kind, related = related))
            assertEquals(first.seedUsed, first.variant.metadata.recombineSeed)
        }
        // An explicit seed is used as given, and seeds 5 and 6 give different variants.
        val seeded = recombine(RecombineDomain.All, seed = 5L)
        assertEquals(5L, seeded.seedUsed)
        assertNotEquals(seeded.variant, recombine(RecombineDomain.All, seed = 6L).variant)
    }

    @Test
    fun lockedLanesStayUnchangedUnderEveryOperation() {
        // Lanes are locked two ways: C by its own locked flag, B through the lock set. subList(1,
        // 3) covers B and C.
        val start = base.copy(lanes = base.lanes.map { if (it.id == "C") it.copy(locked = true) else it })
        val locks = RecombineLockSet(laneB = true)
        val results = RecombineDomain.entries.map { recombine(it, locks, from = start) } +
            recombine(RecombineDomain.All, locks, related = true, from = start) +
            TransformKind.entries.map { transform(it, locks, from = start) } +
            transform(TransformKind.Recombine, locks, related = true, from = start)
        results.forEach { assertEquals(start.lanes.subList(1, 3), it.variant.lanes.subList(1, 3)) }
        val all = recombine(RecombineDomain.All, locks, from = start).variant
        // The unlocked lanes A and D must change, so the lock check above does not pass trivially.
        assertNotEquals(listOf(start.lanes[0], start.lanes[3]), listOf(all.lanes[0], all.lanes[3]))
    }

    @Test
    fun fieldLocksKeepTheirFields() {
        val everything = RecombineLockSet(tempo = true, fx = true, modulation = true, patterns = true, sounds = true)
        // With every field lock set, All changes nothing but metadata.
        assertEquals(base, recombine(RecombineDomain.All, everything).variant.copy(metadata = base.metadata))
        assertEquals(base.lanes, transform(TransformKind.Recombine, RecombineLockSet(patterns = true)).variant.lanes)
        assertEquals(base.lanes, transform(TransformKind.Drift, RecombineLockSet(patterns = true)).variant.lanes)
        assertEquals(base.lanes, transform(TransformKind.Engines, RecombineLockSet(sounds = true)).variant.lanes)
        assertEquals(base.fx, transform(TransformKind.Mutate, RecombineLockSet(fx = true)).variant.fx)
        // Randomize leaves transport, harmony, fx and modulation alone when their locks are set.
        val shared = RecombineLockSet(tempo = true, key = true, scale = true, chordProgression = true, fx = true, modulation = true)
        val randomized = transform(TransformKind.Randomize, shared).variant
        assertEquals(listOf(base.transport, base.harmony, base.fx, base.modulation),
            listOf(randomized.transport, randomized.harmony, randomized.fx, randomized.modulation))
    }

    @Test
    fun domainsTouchOnlyTheirOwnMaterial() {
        // The LaneA domain changes lane A and leaves the other lanes and fx as they were.
        val laneA = recombine(RecombineDomain.LaneA).variant
        assertNotEquals(base.lanes[0], laneA.lanes[0])
        assertEquals(base.lanes.drop(1) to base.fx, laneA.lanes.drop(1) to laneA.fx)
        val sound = recombine(RecombineDomain.Sound).variant
        // Sound changes sounds and keeps step fields, Pattern does the reverse, and Fx changes
        // only fx.
        assertEquals(base.lanes.map { it.steps() }, sound.lanes.map { it.steps() })
        assertNotEquals(base.lanes.map { it.sound() }, sound.lanes.map { it.sound() })
        val pattern = recombine(RecombineDomain.Pattern).variant
        assertEquals(base.lanes.map { it.sound() }, pattern.lanes.map { it.sound() })
        assertNotEquals(base.lanes.map { it.pattern }, pattern.lanes.map { it.pattern })
        val fx = recombine(RecombineDomain.Fx).variant
        assertEquals(listOf(base.lanes, base.modulation, base.transport), listOf(fx.lanes, fx.modulation, fx.transport))
        assertNotEquals(base.fx, fx.fx)
    }

    @Test
    fun recombineTransformRotatesPatternMaterialAmongUnlockedLanes() {
        val (a, b, c, d) = base.lanes
        // With D locked, material shifts one place through A, B, C: A takes B's, B takes C's, C
        // takes A's. Sounds stay where they were. When only one lane is unlocked, nothing rotates.
        val rotated = transform(TransformKind.Recombine, RecombineLockSet(laneD = true)).variant.lanes
        assertEquals(listOf(b, c, a, d).map { it.material() }, rotated.map { it.material() })
        assertEquals(base.lanes.map { it.sound() }, rotated.map { it.sound() })
        assertEquals(base.lanes, transform(TransformKind.Recombine, RecombineLockSet(laneA = true, laneB = true, laneC = true)).variant.lanes)
    }

    @Test
    fun relatedVariationWritesIntoTheActiveSlotOnly() {
        // Slot 3 is patternSlots[2]. The new pattern goes there and into pattern. The other slots
        // equal the lane's normalized slots from before, and the name gains " Related".
        val result = RecombineEngine.recombine(base, RecombineRequest(RecombineDomain.Pattern, 0.6f, 0.5f, open), true, activePatternSlot = 3).variant
        assertEquals("${base.metadata.variantName} Related", result.metadata.variantName)
        assertEquals(base.lanes.map { it.sound() }, result.lanes.map { it.sound() })
        base.lanes.zip(result.lanes).forEach { (before, after) ->
            assertNotEquals(before.pattern, after.pattern)
            assertEquals(after.pattern, after.patternSlots[2])
            assertEquals(before.normalizedPatternSlots().filterIndexed { i, _ -> i != 2 }, after.patternSlots.filterIndexed { i, _ -> i != 2 })
        }
        // With patterns locked, related Pattern variation changes neither lanes nor name.
        val locked = recombine(RecombineDomain.Pattern, RecombineLockSet(patterns = true), related = true).variant
        assertEquals(base.lanes to base.metadata.variantName, locked.lanes to locked.metadata.variantName)
    }
}
