package com.evsatra.operonsplicer.audio.fx

/**
 * Unlike %, the result takes the sign of other; (-1).floorMod(12) is 11, not -1.
 */
internal fun Int.floorMod(other: Int): Int = ((this % other) + other) % other
