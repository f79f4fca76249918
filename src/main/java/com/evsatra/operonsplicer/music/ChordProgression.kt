/*
 * Holds a serializable chord sequence and picks the chord for a given step, cycling through the
 * list.
 */
package com.evsatra.operonsplicer.music

import kotlinx.serialization.Serializable

@Serializable
data class ChordProgression(
    val chords: List<Chord>,
    val barsPerChord: Int = 1,
    val locked: Boolean = false,
) {
    fun current(index: Int): Chord {
        // An empty list falls back to the A minor default, so the size used below is never zero.
        val playable = if (chords.isNotEmpty()) chords else defaultAMinor().chords
        return playable[index.floorMod(playable.size)]
    }

    companion object {
        /** i–VI–III–VII in natural minor. */
        fun defaultAMinor() = ChordProgression(
            chords = listOf(
                Chord(NoteName.A, ChordType.Minor),
                Chord(NoteName.F, ChordType.Major),
                Chord(NoteName.C, ChordType.Major),
                Chord(NoteName.G, ChordType.Major),
            ),
            barsPerChord = 1,
        )
    }
}
