/*
 * Silences output by sending a note off for every tracked note. It then sends sustain off, all
 * notes off and all sound off on each of the 16 channels, and finally empties the tracker.
 */
package com.evsatra.operonsplicer.midi

class PanicSender(
    private val sender: MidiPortSender,
    private val tracker: ActiveNoteTracker
) {
    fun panic() {
        tracker.snapshot().forEach { (channel, note) ->
            sender.send(MidiMessageBuilder.noteOff(channel, note, 0))
        }
        repeat(16) { index ->
            val channel = index + 1
            // Sustain off, all notes off, all sound off
            sender.send(MidiMessageBuilder.cc(channel, 64, 0))
            sender.send(MidiMessageBuilder.cc(channel, 123, 0))
            sender.send(MidiMessageBuilder.cc(channel, 120, 0))
        }
        tracker.clear()
    }
}
