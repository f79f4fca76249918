/*
 * Records sounding (channel, note) pairs in insertion order; a repeated noteOn adds nothing, and
 * snapshot returns a copy.
 */
package com.evsatra.operonsplicer.midi

class ActiveNoteTracker {
    private val notes = linkedSetOf<Pair<Int, Int>>()

    fun noteOn(channel: Int, note: Int) {
        notes.add(channel to note)
    }

    fun noteOff(channel: Int, note: Int) {
        notes.remove(channel to note)
    }

    fun snapshot(): List<Pair<Int, Int>> = notes.toList()

    fun clear() {
        notes.clear()
    }
}
