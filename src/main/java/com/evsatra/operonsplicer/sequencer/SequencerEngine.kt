/*
 * Turns one absolute step into the notes each lane should play: eventsForStep builds a new list of
 * NoteEvent objects, while fillEventsForStep writes the same decisions into a reusable
 * StepEventBuffer. For each lane, the path is the same: solo, mute and enable filtering, then
 * mapping the step to a pattern index by direction mode, then a seeded probability roll, then
 * pitch from a chord tone or scale degree with transposes added. Generators are reseeded from the
 * lane seed and step number, so no random state carries between steps.
 */
package com.evsatra.operonsplicer.sequencer

import com.evsatra.operonsplicer.music.HarmonyState
import com.evsatra.operonsplicer.music.Quantizer
import com.evsatra.operonsplicer.util.SplitMix64
import com.evsatra.operonsplicer.util.clamped
import kotlin.math.roundToLong

object SequencerEngine {
    fun eventsForStep(
        transport: TransportState,
        harmony: HarmonyState,
        lanes: List<Lane>,
        absoluteStep: Int,
    ): List<NoteEvent> {
        // Solo is decided across all lanes first: once any lane is soloed, only soloed lanes pass,
        // and enabled and muted still apply to them.
        val anySolo = lanes.any { it.solo }
        val chord = harmony.currentChord
        return lanes.map { it.sanitized() }
            .filter { lane -> lane.enabled && !lane.muted && (!anySolo || lane.solo) }
            .mapNotNull { lane ->
                val index = directedIndex(lane, absoluteStep)
                val step = lane.pattern.step(index)
                if (!step.active) return@mapNotNull null
                // Per-step seed: the absolute step scaled by the 64-bit golden-ratio constant, mixed with the lane seed.
                val rng = SplitMix64(lane.seed xor (absoluteStep * SplitMix64.GOLDEN_GAMMA))
                // Step and lane chances multiply, e.g. 0.5 × 0.5 gives 0.25.
                val finalProbability = step.probability * lane.probability
                if (!rng.chance(finalProbability)) return@mapNotNull null
                // Base octave 4 plus both offsets, e.g. lane +1 and step -2 give octave 3.
                val octave = 4 + lane.octaveOffset + step.octaveOffset
                val note = if (step.chordToneIndex != null) {
                    Quantizer.chordToneMidi(chord, step.chordToneIndex, octave, transport.globalTranspose + lane.transpose)
                } else {
                    Quantizer.midiFromScaleDegree(harmony.root, harmony.scale, step.degree, octave, transport.globalTranspose + lane.transpose)
                }
                NoteEvent(
                    laneId = lane.id,
                    midiChannel = lane.midiChannel,
                    note = note,
                    velocity = step.velocity,
                    gateSteps = step.gate,
                    stepIndex = index,
                    ratchetCount = step.ratchetCount,
                    internalAudio = lane.engineType != EngineType.MidiOnly,
                    midiOut = true,
                )
            }
    }

    /**
     * Counterpart of eventsForStep that fills output in place, using the lane's list position as
     * laneIndex. Lanes are used without the sanitized() copy, and steps are read straight from
     * pattern.steps.
     */
    fun fillEventsForStep(
        transport: TransportState,
        harmony: HarmonyState,
        lanes: List<Lane>,
        absoluteStep: Int,
        output: StepEventBuffer,
    ) {
        output.clear()
        var anySolo = false
        for (index in lanes.indices) {
            if (lanes[index].solo) {
                anySolo = true
                break
            }
        }
        val chord = harmony.currentChord
        val scale = harmony.scale
        for (laneIndex in lanes.indices) {
            val lane = lanes[laneIndex]
            if (!lane.enabled || lane.muted || (anySolo && !lane.solo)) continue

            val index = directedIndex(lane, absoluteStep, output.rng)
            val step = lane.pattern.steps[index]
            if (!step.active) continue

            // Reseeding here discards any state directedIndex left in the shared generator, so the
            // roll uses the same seed as eventsForStep.
            output.rng.reset(lane.seed xor (absoluteStep * SplitMix64.GOLDEN_GAMMA))
            if (!output.rng.chance(step.probability * lane.probability)) continue

            val octave = 4 + lane.octaveOffset + step.octaveOffset
            val note = if (step.chordToneIndex != null) {
                Quantizer.chordToneMidi(chord, step.chordToneIndex, octave, transport.globalTranspose + lane.transpose)
            } else {
                Quantizer.midiFromScaleDegree(harmony.root, scale, step.degree, octave, transport.globalTranspose + lane.transpose)
            }

            output.add(
                laneIndex = laneIndex,
                midiChannel = lane.midiChannel,
                note = note,
                velocity = step.velocity,
                gateSteps = step.gate,
                stepIndex = index,
                ratchetCount = step.ratchetCount,
                internalAudio = lane.engineType != EngineType.MidiOnly,
                midiOut = true,
            )
        }
    }

    /**
     * Four steps per beat after clamped(40f, 240f): 120 BPM gives 60000 / 120 / 4 = 125 ms.
     */
    fun stepDurationMillis(bpm: Float): Long {
        val clampedBpm = bpm.clamped(40f, 240f).toDouble()
        return (60_000.0 / clampedBpm / 4.0).roundToLong().coerceAtLeast(20L)
    }

    private fun directedIndex(lane: Lane, absoluteStep: Int): Int {
        // The cycle length is patternLength passed through clamped with 1 and the pattern's
        // length.
        val length = lane.patternLength.clamped(1, lane.pattern.length)
        return when (lane.direction) {
            DirectionMode.Forward -> absoluteStep.floorMod(length)
            // Mirrors forward order: with length 4, step 5 has forward position 1, so the index is
            // 2.
            DirectionMode.Reverse -> (length - 1 - absoluteStep.floorMod(length)).floorMod(length)
            DirectionMode.PingPong -> {
                if (length == 1) 0 else {
                    // Endpoints are not repeated: length 4 gives period 6 and indices 0,1,2,3,2,1.
                    // Length 1 is handled above because its period would be 0, and floorMod by 0
                    // throws.
                    val period = length * 2 - 2
                    val phase = absoluteStep.floorMod(period)
                    if (phase < length) phase else period - phase
                }
            }
            // The seed here is the lane seed and step without golden-ratio scaling, unlike the
            // probability seed.
            DirectionMode.Random -> SplitMix64(lane.seed xor absoluteStep.toLong()).nextInt(length)
            DirectionMode.DrunkWalk -> {
                // The offset is applied to the forward position, not to the previous index, so it
                // does not accumulate: length 8, step 9 and offset -1 give index 0.
                val walk = SplitMix64(lane.seed xor absoluteStep.toLong()).nextInt(3) - 1
                (absoluteStep + walk).floorMod(length)
            }
        }
    }

    /**
     * Same mapping as the overload above, but it reseeds the caller's generator instead of
     * creating a new SplitMix64.
     */
    private fun directedIndex(lane: Lane, absoluteStep: Int, rng: SplitMix64): Int {
        val length = lane.patternLength.clamped(1, lane.pattern.length)
        return when (lane.direction) {
            DirectionMode.Forward -> absoluteStep.floorMod(length)
            DirectionMode.Reverse -> (length - 1 - absoluteStep.floorMod(length)).floorMod(length)
            DirectionMode.PingPong -> {
                if (length == 1) 0 else {
                    val period = length * 2 - 2
                    val phase = absoluteStep.floorMod(period)
                    if (phase < length) phase else period - phase
                }
            }
            DirectionMode.Random -> {
                rng.reset(lane.seed xor absoluteStep.toLong())
                rng.nextInt(length)
            }
            DirectionMode.DrunkWalk -> {
                rng.reset(lane.seed xor absoluteStep.toLong())
                val walk = rng.nextInt(3) - 1
                (absoluteStep + walk).floorMod(length)
            }
        }
    }
}
