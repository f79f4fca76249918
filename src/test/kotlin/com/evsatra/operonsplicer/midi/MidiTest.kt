/*
 * Tests the MIDI layer. MidiMessageBuilder encodes bytes, MidiRouter picks channel and note for
 * each output mode and remembers notes it sent, Ep133PadNoteMap folds notes into per-lane pad
 * ranges, and PanicSender releases tracked notes and then sends reset CCs on all 16 channels.
 * RecordingSender stands in for the port. It records sends, and it can fail after a set number of
 * messages.
 */
package com.evsatra.operonsplicer.midi

import com.evsatra.operonsplicer.sequencer.NoteEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class MidiTest {
    /** Records every message as unsigned byte values; throws once failAfter messages were sent. */
    private class RecordingSender(private val failAfter: Int = Int.MAX_VALUE) : MidiPortSender {
        /**
         * Bytes are stored as unsigned ints, so status bytes compare as 0x80–0xFF instead of
         * negative values.
         */
        val sent = mutableListOf<List<Int>>()
        override fun send(bytes: ByteArray, timestampNanos: Long) {
            // The check comes before recording, so the failing message is not recorded and exactly
            // failAfter messages succeed.
            if (sent.size >= failAfter) throw IllegalStateException("port closed")
            sent += bytes.map { it.toInt() and 0xff }
        }
    }

    private fun ByteArray.unsigned() = map { it.toInt() and 0xff }
    private fun event(lane: String, channel: Int, note: Int, velocity: Int = 100, midiOut: Boolean = true) =
        NoteEvent(lane, channel, note, velocity, gateSteps = 0.5f, stepIndex = 0, midiOut = midiOut)
    /**
     * For each of the 16 channels, three CCs with value 0: 64 (sustain), 123 (all notes off) and
     * 120 (all sound off). That makes 48 messages.
     */
    private val panicCcs = (0 until 16).flatMap { ch -> listOf(64, 123, 120).map { listOf(0xB0 + ch, it, 0) } }

    @Test
    fun builderEncodesMessagesAndRejectsOutOfRangeValues() {
        // Channels are 1-based, with status = base + channel − 1: channel 10 gives 0x99 and
        // channel 16 gives 0xBF. Channels 0 and 17, notes −1 and 128, and CC value 128 are
        // rejected.
        assertEquals(listOf(0x99, 36, 100), MidiMessageBuilder.noteOn(10, 36, 100).unsigned())
        assertEquals(listOf(0x80, 127, 0), MidiMessageBuilder.noteOff(1, 127).unsigned())
        assertEquals(listOf(0xBF, 64, 127), MidiMessageBuilder.cc(16, 64, 127).unsigned())
        assertEquals(listOf(listOf(0xF8), listOf(0xFA), listOf(0xFB), listOf(0xFC)), with(MidiMessageBuilder) {
            listOf(clock(), start(), continueMessage(), stop()).map { it.unsigned() }
        })
        listOf<() -> Unit>(
            { MidiMessageBuilder.noteOn(0, 60, 100) }, { MidiMessageBuilder.noteOn(17, 60, 100) },
            { MidiMessageBuilder.noteOff(1, -1) }, { MidiMessageBuilder.noteOn(1, 128, 100) }, { MidiMessageBuilder.cc(1, 7, 128) },
        ).forEach { assertThrows(IllegalArgumentException::class.java, it) }
    }

    @Test
    fun routerOutputModesPickChannelAndNote() {
        val sender = RecordingSender()
        val router = MidiRouter { sender }
        // SplitByLane clamps instead of rejecting: channel 20 becomes 16 and note 130 becomes 127.
        // The channel used is returned.
        assertEquals(16, router.sendNote(event("A", 20, 130), MidiOutputMode.SplitByLane))
        assertEquals(MidiSentNote(1, 61), router.sendNoteTarget(event("C", 5, 61), MidiOutputMode.MergeToChannel1))
        // In Ep133PadGroups, a lane letter (any case) picks a 12-pad block and the note's pitch
        // class offsets into it. Lane B starts at 48, so note 61 (class 1) goes to 49. A lane
        // outside the blocks, such as Z, keeps its note.
        assertEquals(MidiSentNote(1, 49), router.sendNoteTarget(event("b", 2, 61), MidiOutputMode.Ep133PadGroups))
        assertEquals(MidiSentNote(1, 90), router.sendNoteTarget(event("Z", 2, 90), MidiOutputMode.Ep133PadGroups))
        assertEquals(listOf(listOf(0x9F, 127, 100), listOf(0x90, 61, 100), listOf(0x90, 49, 100), listOf(0x90, 90, 100)), sender.sent)
    }

    @Test
    fun ep133PadMapUsesTwelvePadsPerLane() {
        val map = Ep133PadNoteMap::map
        // Lane A starts at 36: 60 → 36, 71 → 47. Lane B: −1 has class 11 → 59. Lane D starts at
        // 72: 0 → 72, 131 → 83. Lane E is outside the blocks, so 300 only clamps to 127.
        assertEquals(listOf(36, 47, 59, 72, 83, 127), listOf(map("A", 60), map("A", 71), map("B", -1), map("d", 0), map("D", 131), map("E", 300)))
        assertEquals(listOf("48-59", "--"), listOf(Ep133PadNoteMap.rangeLabel("b"), Ep133PadNoteMap.rangeLabel("X")))
    }

    @Test
    fun routerTracksOnlyNotesItSentUntilReleased() {
        val sender = RecordingSender()
        val router = MidiRouter { sender }
        // An event with midiOut off sends nothing and returns null.
        assertNull(router.sendNoteTarget(event("A", 3, 60, midiOut = false)))
        // Velocity 200 throws, unlike channel and note, which clamp.
        assertThrows(IllegalArgumentException::class.java) { router.sendNote(event("A", 3, 62, velocity = 200)) }
        router.sendNote(event("B", 4, 64))
        router.sendNote(event("C", 5, 67))
        // This releases C's note, leaving B's note 64 on channel 4 tracked. The test note clamps
        // to channel 1 and note 127 and is tracked as well, so panic sends those two note-offs
        // before the CCs.
        router.sendNoteOff(5, 67)
        assertEquals(1, router.sendTestNote(channel = 0, note = 200, velocity = 0))
        sender.sent.clear()
        router.panic()
        assertEquals(listOf(listOf(0x83, 64, 0), listOf(0x80, 127, 0)) + panicCcs, sender.sent)
        sender.sent.clear()
        // Panic cleared the tracked notes, so the second panic sends only the CCs.
        router.panic() // nothing left to release
        assertEquals(panicCcs, sender.sent)
    }

    @Test
    fun routerAsksForTheSenderOnEverySend() {
        val first = RecordingSender()
        var current = first
        // The router calls the lambda on each send, so swapping current sends later messages to
        // the new sender.
        val router = MidiRouter { current }
        router.sendStart()
        current = RecordingSender()
        router.sendStop()
        assertEquals(listOf(listOf(0xFA)) to listOf(listOf(0xFC)), first.sent to current.sent)
    }

    @Test
    fun panicKeepsNotesTrackedWhenASendFails() {
        // The repeated noteOn(2, 40) is tracked once. The sender fails on its fourth message, so
        // the panic throws partway and the tracker keeps both notes. A retry with a working sender
        // releases them in order, then clears the tracker.
        val tracker = ActiveNoteTracker().apply { noteOn(2, 40); noteOn(2, 40); noteOn(1, 50) }
        assertThrows(IllegalStateException::class.java) { PanicSender(RecordingSender(failAfter = 3), tracker).panic() }
        assertEquals(listOf(2 to 40, 1 to 50), tracker.snapshot())
        val sender = RecordingSender()
        PanicSender(sender, tracker).panic()
        assertEquals(listOf(listOf(0x81, 40, 0), listOf(0x80, 50, 0)) + panicCcs, sender.sent)
        assertEquals(emptyList<Pair<Int, Int>>(), tracker.snapshot())
    }
}
