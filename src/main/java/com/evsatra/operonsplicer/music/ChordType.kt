package com.evsatra.operonsplicer.music

import kotlinx.serialization.Serializable

/** Intervals are semitones above the root; Custom takes its intervals from the chord. */
@Serializable
enum class ChordType(val intervals: List<Int>, val displayName: String) {
    Major(listOf(0, 4, 7), "maj"),
    Minor(listOf(0, 3, 7), "min"),
    Major7(listOf(0, 4, 7, 11), "maj7"),
    Minor7(listOf(0, 3, 7, 10), "min7"),
    Dominant7(listOf(0, 4, 7, 10), "7"),
    Sus2(listOf(0, 2, 7), "sus2"),
    Sus4(listOf(0, 5, 7), "sus4"),
    Diminished(listOf(0, 3, 6), "dim"),
    Augmented(listOf(0, 4, 8), "aug"),
    Custom(emptyList(), "custom"),
}
