/*
 * Integer helpers for floor-style modulo and division, so negative values wrap downward.
 */
package com.evsatra.operonsplicer.music

internal fun Int.floorMod(other: Int): Int = ((this % other) + other) % other

internal fun Int.floorMod12(): Int = floorMod(12)

internal fun Int.floorDivFloor(other: Int): Int {
    val q = this / other
    // Truncating division rounds toward zero, so for -7 and 12 it gives 0, which is corrected to
    // -1.
    return if ((this xor other) < 0 && this % other != 0) q - 1 else q
}
