/*
 * Provides a wrap-around modulo helper and the pattern slot count.
 */
package com.evsatra.operonsplicer.sequencer

internal fun Int.floorMod(other: Int): Int {
    // For a positive other, adding other before the second modulo keeps results in 0 until other,
    // so -1 floorMod 8 gives 7.
    val modulo = this % other
    return (modulo + other) % other
}

const val PATTERN_SLOT_COUNT = 8
