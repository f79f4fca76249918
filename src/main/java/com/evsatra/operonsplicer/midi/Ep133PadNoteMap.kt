package com.evsatra.operonsplicer.midi

object Ep133PadNoteMap {
    private val laneStarts = mapOf(
        "A" to 36,
        "B" to 48,
        "C" to 60,
        "D" to 72,
    )

    /**
     * Maps an app note into the EP-133 pad range for a lane.
     * A = 36-47, B = 48-59, C = 60-71, D = 72-83.
     */
    fun map(laneId: String, sourceNote: Int): Int {
        // Lookup ignores case. Unknown lanes pass the note through, clamped to MIDI range 0..127.
        val start = laneStarts[laneId.uppercase()] ?: return sourceNote.coerceIn(0, 127)
        // Pitch class picks the pad. Lane B with note 61 gives 49, and with note -1 gives 59.
        return start + sourceNote.floorMod(12)
    }

    fun rangeLabel(laneId: String): String {
        val start = laneStarts[laneId.uppercase()] ?: return "--"
        // Both ends are inclusive: 12 pads per lane.
        val end = start + 11
        return "$start-$end"
    }
}
