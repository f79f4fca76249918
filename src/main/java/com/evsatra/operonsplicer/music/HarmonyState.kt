/*
 * Serializable harmony settings: root, scale id, chord progression and current chord index. The
 * scale and current chord are looked up again on each access rather than stored.
 */
package com.evsatra.operonsplicer.music

import kotlinx.serialization.Serializable

@Serializable
data class HarmonyState(
    val root: NoteName = NoteName.A,
    val scaleId: String = ScaleLibrary.naturalMinor.id,
    val progression: ChordProgression = ChordProgression.defaultAMinor(),
    val currentChordIndex: Int = 0,
    val autoAdvanceChords: Boolean = true,
) {
    val scale: Scale
        get() = ScaleLibrary.byId(scaleId)

    val currentChord: Chord
        get() = progression.current(currentChordIndex)
}
