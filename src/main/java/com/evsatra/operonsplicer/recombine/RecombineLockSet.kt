/*
 * Serializable set of boolean locks, each false by default, covering tempo, key, scale, chord
 * progression, content areas, routing and four lanes; laneLocked maps a lane letter to its
 * matching flag.
 */
package com.evsatra.operonsplicer.recombine

import kotlinx.serialization.Serializable

@Serializable
data class RecombineLockSet(
    val tempo: Boolean = false,
    val key: Boolean = false,
    val scale: Boolean = false,
    val chordProgression: Boolean = false,
    val patterns: Boolean = false,
    val sounds: Boolean = false,
    val fx: Boolean = false,
    val memory: Boolean = false,
    val modulation: Boolean = false,
    val routing: Boolean = false,
    val laneA: Boolean = false,
    val laneB: Boolean = false,
    val laneC: Boolean = false,
    val laneD: Boolean = false,
) {
    /**
     * Only the exact uppercase ids A to D match, so "a" or any unknown id counts as unlocked.
     */
    fun laneLocked(id: String): Boolean =
        when (id) {
            "A" -> laneA
            "B" -> laneB
            "C" -> laneC
            "D" -> laneD
            else -> false
        }
}
