/*
 * Holds a serializable list of pattern steps, 16 by default, and offers wrapped step lookup plus
 * resizing to between 1 and 64 steps.
 */
package com.evsatra.operonsplicer.sequencer

import com.evsatra.operonsplicer.util.clamped
import kotlinx.serialization.Serializable

@Serializable
data class Pattern(val steps: List<PatternStep> = List(16) { PatternStep() }) {
    val length: Int get() = steps.size.coerceAtLeast(1)
    fun step(index: Int): PatternStep = steps[index.floorMod(length)].sanitized()
    fun sanitized(): Pattern {
        // Keeps at most 64 steps and swaps an empty list for 16 default steps.
        val source = steps.take(64).ifEmpty { List(16) { PatternStep() } }
        return copy(steps = source.map { it.sanitized() })
    }

    fun resized(length: Int): Pattern {
        val target = length.clamped(1, 64)
        val source = sanitized().steps
        val next = when {
            source.size == target -> source
            // For example, 20 steps resized to 16 keep the first 16, while 8 steps grow to 16 by
            // appending 8 default steps.
            source.size > target -> source.take(target)
            else -> source + List(target - source.size) { PatternStep() }
        }
        return Pattern(next.map { it.sanitized() })
    }
}
