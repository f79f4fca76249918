/*
 * Models a serializable chord whose tones are its root plus interval offsets.
 */
package com.evsatra.operonsplicer.music

import kotlinx.serialization.Serializable

@Serializable
data class Chord(
    val root: NoteName,
    val type: ChordType,
    val customIntervals: List<Int> = emptyList(),
) {
    /**
     * Custom keeps at most six intervals; an empty list falls back to 0 and 7.
     */
    val intervals: List<Int> get() =
        if (type == ChordType.Custom) customIntervals.take(6).ifEmpty { listOf(0, 7) } else type.intervals

    val displayName: String get() = root.name.replace("s", "#") + " " + type.displayName

    /** Pitch classes 0..11 of the chord tones. */
    fun pitchClasses(): List<Int> = intervals.map { (root.pitchClass + it).floorMod12() }.distinct()
}
