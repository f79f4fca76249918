/*
 * Tests SequencerEngine's per-step note events and the bounding and slot helpers on Lane and
 * Pattern. Every event check goes through events(). That helper runs eventsForStep, which returns
 * a list, and fillEventsForStep, which writes into a StepEventBuffer. It rebuilds NoteEvents from
 * the buffer and asserts both results are equal, so each event test also proves the two paths
 * agree. Lanes from lane() have every step active and step degree equal to the step index. The
 * emitted stepIndex therefore shows which pattern step played.
 */
package com.evsatra.operonsplicer.sequencer

import com.evsatra.operonsplicer.music.HarmonyState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SequencerTest {
    private val harmony = HarmonyState() // A natural minor, first chord A minor
    private val transport = TransportState()

    /**
     * The lane probability is 1 and the seed is fixed at 11, so event counts and the Random or
     * DrunkWalk order repeat between runs.
     */
    private fun lane(id: String, length: Int = 4, direction: DirectionMode = DirectionMode.Forward) = Lane(
        id = id, name = id, role = LaneRole.Hook, midiChannel = 1, probability = 1f, patternLength = length,
        direction = direction, seed = 11L, pattern = Pattern(List(length) { PatternStep(active = true, degree = it) }),
    )

    /** Runs both engine paths, checks they agree, and returns the events. */
    private fun events(lanes: List<Lane>, step: Int, t: TransportState = transport): List<NoteEvent> {
        val listed = SequencerEngine.eventsForStep(t, harmony, lanes, step)
        val b = StepEventBuffer()
        SequencerEngine.fillEventsForStep(t, harmony, lanes, step, b)
        // The buffer stores a lane index rather than an id. That index points into the lanes list
        // passed in, and it is mapped back to the id here.
        val filled = List(b.size) {
            NoteEvent(lanes[b.laneIndex(it)].id, b.midiChannel(it), b.note(it), b.velocity(it), b.gateSteps(it),
                b.stepIndex(it), b.ratchetCount(it), b.internalAudio(it), b.midiOut(it))
        }
        assertEquals("paths disagree at step $step", listed, filled)
        return listed
    }

    /**
     * single() requires exactly one event per step. This only holds for a lone all-active lane.
     */
    private fun indices(lane: Lane, steps: IntRange) = steps.map { events(listOf(lane), it).single().stepIndex }

    @Test
    fun soloIsCheckedBeforeMuteAndEnabledFilters() {
        val (a, b, c) = listOf("A", "B", "C").map { lane(it) }
        // A is soloed and C is muted, so only A sounds and B drops out because it is not soloed.
        assertEquals(listOf("A"), events(listOf(a.copy(solo = true), b, c.copy(muted = true)), 0).map { it.laneId })
        // A soloed lane that is muted still silences every unsoloed lane.
        assertTrue(events(listOf(a.copy(solo = true, muted = true), b), 0).isEmpty())
        // Without any solo, both a muted lane and a disabled lane are skipped.
        assertEquals(listOf("A"), events(listOf(a, b.copy(muted = true), c.copy(enabled = false)), 0).map { it.laneId })
    }

    @Test
    fun directionModesMapAbsoluteStepsToPatternIndices() {
        // Absolute step -1 maps to index 3 on a 4-step lane, so negative steps wrap instead of
        // failing.
        assertEquals(listOf(3, 0, 1, 2, 3, 0, 1, 2, 3), indices(lane("A"), -1..7))
        assertEquals(listOf(3, 2, 1, 0, 3, 2, 1, 0), indices(lane("A", direction = DirectionMode.Reverse), 0..7))
        // PingPong does not repeat its end steps, so a 4-step lane cycles every 6 steps. A 1-step
        // lane stays at index 0.
        assertEquals(listOf(0, 1, 2, 3, 2, 1, 0, 1), indices(lane("A", direction = DirectionMode.PingPong), 0..7))
        assertEquals(List(5) { 0 }, indices(lane("A", 1, DirectionMode.PingPong), 0..4))
        // Random order must repeat for the same lane and seed, stay within 0 to 7, and use more
        // than three distinct indices over 64 steps.
        val random = indices(lane("A", 8, DirectionMode.Random), 0..63)
        assertEquals(random, indices(lane("A", 8, DirectionMode.Random), 0..63))
        assertTrue(random.all { it in 0..7 } && random.toSet().size > 3)
        val drunk = indices(lane("A", 8, DirectionMode.DrunkWalk), 0..63)
        // DrunkWalk must stay within one step of the forward position: an offset modulo 8 of 0, 1
        // or 7 means 0, +1 or -1. The next line requires it to leave that position at least once.
        drunk.forEachIndexed { step, index -> assertTrue("$step -> $index", (index - step).mod(8) in setOf(0, 1, 7)) }
        assertTrue(drunk.withIndex().any { (step, index) -> index != step % 8 })
    }

    @Test
    fun bothPathsAgreeAcrossDefaultAndVariedLanes() {
        // One extra lane per DirectionMode, with lengths 5 and up, varied transpose, octave and
        // seed, and MidiOnly for the third. Step 1 is inactive, even steps use a chord tone, and
        // each step has 70% probability.
        val extra = DirectionMode.entries.mapIndexed { i, mode ->
            lane("X$i", 5 + i, mode).copy(
                probability = 0.6f, transpose = i - 2, octaveOffset = i % 3 - 1, seed = 100L + i,
                engineType = if (i == 2) EngineType.MidiOnly else EngineType.SimpleSynth,
                pattern = Pattern(List(5 + i) { s ->
                    PatternStep(active = s != 1, degree = s - 2, chordToneIndex = if (s % 2 == 0) s else null, probability = 0.7f)
                }),
            )
        }
        val lanes = (LaneDefaults.createDefaultLanes() + extra).map { it.sanitized() }
        // The total of more than 50 events over steps -5 to 95 makes sure the path comparison runs
        // on real events and not on empty lists.
        assertTrue((-5..95).sumOf { events(lanes, it, transport.copy(globalTranspose = 3)).size } > 50)
    }

    @Test
    fun noteUsesOctaveAndTransposeSumsAndChordTonesFollowTheCurrentChord() {
        // Pattern step 0 uses a scale degree with a step octave of +1. Pattern step 1 uses chord
        // tone 2 with no step octave, which is why the two notes land an octave apart.
        val base = lane("A", 2).copy(
            octaveOffset = -1, transpose = 1, engineType = EngineType.MidiOnly,
            pattern = Pattern(listOf(PatternStep(true, degree = 2, octaveOffset = 1), PatternStep(true, degree = 5, chordToneIndex = 2))),
        )
        val t = transport.copy(globalTranspose = 2)
        // Octave 4 - 1 + 1: A4 = 69, degree 2 of A minor is +3, transposes 2 + 1.
        val scaleNote = events(listOf(base), 0, t).single()
        assertEquals(69 + 3 + 3, scaleNote.note)
        // MidiOnly sends MIDI but produces no internal audio.
        assertTrue(!scaleNote.internalAudio && scaleNote.midiOut)
        // Octave 3: A3 = 57, chord tone 2 of A minor is +7.
        assertEquals(57 + 7 + 3, events(listOf(base), 1, t).single().note)
    }

    @Test
    fun stepAndLaneProbabilitiesMultiply() {
        val half = lane("A", 1).copy(probability = 0.5f, pattern = Pattern(listOf(PatternStep(true, probability = 0.5f))))
        // Lane probability 0.5 times step probability 0.5 gives 0.25, checked within 0.04 over
        // 4,000 steps. Lane probability 0 must silence every step.
        assertEquals(0.25f, (0 until 4_000).count { events(listOf(half), it).isNotEmpty() } / 4_000f, 0.04f)
        assertTrue((0 until 200).all { events(listOf(half.copy(probability = 0f)), it).isEmpty() })
    }

    @Test
    fun stepDurationIsASixteenthClampedTo40To240Bpm() {
        // One sixteenth note is 60000 / bpm / 4 ms. At 120 BPM that is 125 ms, and at 240 BPM it
        // is 62.5 ms, which rounds to 63. A tempo of 1,000 clamps to 240 and gives 63, and a tempo
        // of 1 clamps to 40 and gives 375.
        assertEquals(listOf(125L, 63L, 375L, 63L, 375L), listOf(120f, 240f, 40f, 1_000f, 1f).map(SequencerEngine::stepDurationMillis))
    }

    @Test
    fun patternAndLaneBoundTheirLengths() {
        val pattern = Pattern(List(15) { PatternStep() } + PatternStep(true, velocity = 200, gate = 0f, ratchetCount = 9))
        // step(-1) wraps to the last step and returns it clamped: velocity 200 becomes 127, gate 0
        // becomes 0.05, and 9 ratchets become 4.
        assertEquals(PatternStep(true, velocity = 127, gate = 0.05f, ratchetCount = 4), pattern.step(-1))
        // Sanitizing cuts 70 steps down to 64 and turns an empty pattern into 16 steps. resized()
        // clamps to the range 1 to 64 and pads with default steps.
        assertEquals(listOf(64, 16), listOf(Pattern(List(70) { PatternStep() }), Pattern(emptyList())).map { it.sanitized().steps.size })
        assertEquals(listOf(1, 64), listOf(0, 100).map { pattern.resized(it).steps.size })
        assertEquals(PatternStep(), pattern.resized(20).steps[19])
        // A lane length of 100 clamps to 64, and the pattern is resized to match. A NaN velocity
        // expression becomes 0.
        val lane = lane("A").copy(patternLength = 100, velocityExpression = Float.NaN).sanitized()
        assertEquals(listOf(64, 64), listOf(lane.patternLength, lane.pattern.steps.size))
        assertEquals(0f, lane.velocityExpression)
    }

    private val p16 = Pattern(List(16) { PatternStep(active = it % 4 == 0) })
    private val p8 = Pattern(List(8) { PatternStep(active = true, degree = it) })
    private val p12 = Pattern(List(12) { PatternStep(active = it == 3) })
    /**
     * Fixture lane whose current pattern is p16, with three slots of lengths 16, 8 and 12.
     */
    private val slotted = lane("A", 16).copy(pattern = p16, patternSlots = listOf(p16, p8, p12))

    @Test
    fun normalizedSlotsAreAlwaysEight() {
        val slots = slotted.copy(patternSlots = emptyList()).normalizedPatternSlots()
        // With no slots, slot 1 takes the current pattern and the other seven are empty 16-step
        // patterns. With ten slots, only the first eight are kept, so the p8 at index 9 is
        // dropped.
        assertEquals(listOf(p16) + List(7) { Pattern(List(16) { PatternStep() }) }, slots)
        assertEquals(List(8) { p12 }, slotted.copy(patternSlots = List(10) { if (it == 9) p8 else p12 }).normalizedPatternSlots())
    }

    @Test
    fun slotSelectionAndStorageKeepTheOtherSlotsAndCoerceTheSlotNumber() {
        val before = slotted.normalizedPatternSlots()
        // Slot numbers start at 1: slot 2 is p8, the lane length follows the slot's length, and
        // the slot list is unchanged. Slot 0 is coerced to slot 1, and slot 12 to slot 8.
        val second = slotted.withSelectedPatternSlot(2)
        assertEquals(listOf(p8, 8, before), listOf(second.pattern, second.patternLength, second.patternSlots))
        assertEquals(slotted.withSelectedPatternSlot(1), slotted.withSelectedPatternSlot(0))
        assertEquals(before[7], slotted.withSelectedPatternSlot(12).pattern)

        // Storing into slot 3 replaces list index 2 and also makes p8 the current pattern. Slot 99
        // clamps to the last slot and slot -2 to the first.
        val stored = slotted.withPatternStoredInSlot(3, p8)
        assertEquals(listOf(p8, 8), listOf(stored.pattern, stored.patternLength))
        assertEquals(before.toMutableList().also { it[2] = p8 }, stored.patternSlots)
        assertEquals(before.dropLast(1) + p8, slotted.withPatternStoredInSlot(99, p8).patternSlots)
        assertEquals(listOf(p8) + before.drop(1), slotted.withPatternStoredInSlot(-2, p8).patternSlots)
    }
}
