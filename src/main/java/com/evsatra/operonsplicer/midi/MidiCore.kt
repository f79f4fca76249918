/*
 * Floor modulo for a positive divisor: -1.floorMod(12) is 11, not -1.
 */
package com.evsatra.operonsplicer.midi

internal fun Int.floorMod(other: Int): Int = ((this % other) + other) % other
