/*
 * Turns sequencer note events into MIDI messages on the sender the provider returns at each call.
 * Every note on is recorded in an ActiveNoteTracker, so panic can release notes that are still
 * sounding. sendNoteTarget returns the channel and note actually sent, and callers pass this back
 * to sendNoteOff. Events with midiOut false send nothing and return null.
 */
package com.evsatra.operonsplicer.midi

import com.evsatra.operonsplicer.sequencer.NoteEvent

class MidiRouter(private val senderProvider: () -> MidiPortSender) {
    private val tracker = ActiveNoteTracker()

    fun sendNote(event: NoteEvent, outputMode: MidiOutputMode = MidiOutputMode.SplitByLane): Int? {
        return sendNoteTarget(event, outputMode)?.channel
    }

    fun sendNoteTarget(event: NoteEvent, outputMode: MidiOutputMode = MidiOutputMode.SplitByLane): MidiSentNote? {
        if (!event.midiOut) return null
        val channel = outputChannel(event.midiChannel, outputMode)
        val note = outputNote(event, outputMode)
        // The provider is called for each message, so whatever sender it returns at that moment is
        // used.
        val sender = senderProvider()
        sender.send(MidiMessageBuilder.noteOn(channel, note, event.velocity))
        // The note is tracked only after send returns, so a send that throws leaves the tracker
        // unchanged.
        tracker.noteOn(channel, note)
        return MidiSentNote(channel, note)
    }

    fun sendNoteOff(channel: Int, note: Int) {
        senderProvider().send(MidiMessageBuilder.noteOff(channel, note, 0))
        tracker.noteOff(channel, note)
    }

    fun sendNoteOff(sentNote: MidiSentNote) {
        sendNoteOff(sentNote.channel, sentNote.note)
    }

    fun sendTestNote(channel: Int = 1, note: Int = 60, velocity: Int = 100): Int {
        val safeChannel = channel.coerceIn(1, 16)
        val safeNote = note.coerceIn(0, 127)
        // Unlike note events, test values are clamped. Velocity is kept at 1 or more because MIDI
        // treats a note on with velocity 0 as a note off.
        val safeVelocity = velocity.coerceIn(1, 127)
        senderProvider().send(MidiMessageBuilder.noteOn(safeChannel, safeNote, safeVelocity))
        tracker.noteOn(safeChannel, safeNote)
        return safeChannel
    }

    fun panic() {
        PanicSender(senderProvider(), tracker).panic()
    }

    fun sendStart() { senderProvider().send(MidiMessageBuilder.start()) }
    fun sendStop() { senderProvider().send(MidiMessageBuilder.stop()) }
    fun sendClock() { senderProvider().send(MidiMessageBuilder.clock()) }

    private fun outputChannel(sourceChannel: Int, outputMode: MidiOutputMode): Int = when (outputMode) {
        // A lane channel of 20 becomes 16, and 0 becomes 1.
        MidiOutputMode.SplitByLane -> sourceChannel.coerceIn(1, 16)
        // In pad-group mode, the pad is chosen by the note from Ep133PadNoteMap, not by the
        // channel.
        MidiOutputMode.MergeToChannel1, MidiOutputMode.Ep133PadGroups -> 1
    }

    private fun outputNote(event: NoteEvent, outputMode: MidiOutputMode): Int = when (outputMode) {
        MidiOutputMode.SplitByLane, MidiOutputMode.MergeToChannel1 -> event.note.coerceIn(0, 127)
        MidiOutputMode.Ep133PadGroups -> Ep133PadNoteMap.map(event.laneId, event.note)
    }
}
