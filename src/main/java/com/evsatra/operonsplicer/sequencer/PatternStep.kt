/*
 * Describes one serializable sequencer step: whether it plays, its scale degree, optional chord
 * tone, octave offset, velocity, probability, gate, ratchet count, and tie, accent and
 * mutation-lock flags.
 */
package com.evsatra.operonsplicer.sequencer

import com.evsatra.operonsplicer.util.clamped
import kotlinx.serialization.Serializable

@Serializable
data class PatternStep(
    val active: Boolean = false,
    val degree: Int = 0,
    val chordToneIndex: Int? = null,
    val octaveOffset: Int = 0,
    val velocity: Int = 90,
    val probability: Float = 1f,
    val gate: Float = 0.55f,
    val ratchetCount: Int = 1,
    val tie: Boolean = false,
    val accent: Boolean = false,
    val mutationLock: Boolean = false
) {
    /**
     * Passes five numeric fields through clamped with fixed bounds; degree, chordToneIndex and
     * every flag are copied unchanged.
     */
    fun sanitized(): PatternStep = copy(
        octaveOffset = octaveOffset.clamped(-3, 3),
        velocity = velocity.clamped(1, 127),
        probability = probability.clamped(0f, 1f),
        gate = gate.clamped(0.05f, 1f),
        ratchetCount = ratchetCount.clamped(1, 4)
    )
}
