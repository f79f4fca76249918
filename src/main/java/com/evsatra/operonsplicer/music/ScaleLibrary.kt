/*
 * Holds a fixed set of scales, each stored as semitone offsets from the root, and gathers them
 * into one list. Lookup by id falls back to natural minor.
 */
package com.evsatra.operonsplicer.music

object ScaleLibrary {
    val chromatic      = Scale("chromatic",       "Chromatic",          (0..11).toList())
    val major          = Scale("major",            "Major / Ionian",     listOf(0, 2, 4, 5, 7, 9, 11))
    val naturalMinor   = Scale("natural_minor",   "Natural Minor / Aeolian", listOf(0, 2, 3, 5, 7, 8, 10))
    val dorian         = Scale("dorian",           "Dorian",             listOf(0, 2, 3, 5, 7, 9, 10))
    val phrygian       = Scale("phrygian",         "Phrygian",           listOf(0, 1, 3, 5, 7, 8, 10))
    val lydian         = Scale("lydian",           "Lydian",             listOf(0, 2, 4, 6, 7, 9, 11))
    val harmonicMinor  = Scale("harmonic_minor",  "Harmonic Minor",     listOf(0, 2, 3, 5, 7, 8, 11))
    val minorPentatonic = Scale("minor_pentatonic","Minor Pentatonic",  listOf(0, 3, 5, 7, 10))
    val wholeTone      = Scale("whole_tone",       "Whole Tone",         listOf(0, 2, 4, 6, 8, 10))
    val inSen          = Scale("in_sen",           "In-Sen",             listOf(0, 1, 5, 7, 10))

    /**
     * byId searches this list in order. All ids here are distinct, so the first match is the only
     * match.
     */
    val all = listOf(
        chromatic, major, naturalMinor, dorian, phrygian, lydian,
        harmonicMinor, minorPentatonic, wholeTone, inSen,
    )

    /**
     * An unknown or empty id does not fail. For example, "blues" matches no entry and returns
     * naturalMinor.
     */
    fun byId(id: String) = all.firstOrNull { it.id == id } ?: naturalMinor
}
