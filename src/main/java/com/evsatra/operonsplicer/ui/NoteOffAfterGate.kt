/*
 * Waits for the length of a note's gate, then sends the note-off for that already-sent note
 * through the MIDI router.
 */
package com.evsatra.operonsplicer.ui

import com.evsatra.operonsplicer.midi.MidiSentNote
import com.evsatra.operonsplicer.sequencer.NoteEvent

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class NoteOffAfterGate(
    private val stepDurationMs: Long,
    private val event: NoteEvent,
    private val model: OperonSplicerViewModel,
    private val sentNote: MidiSentNote,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Example: 125 ms steps with a gate of 2 wait 250 ms, and any result under 10 ms waits 10.
        delay((stepDurationMs * event.gateSteps).toLong().coerceAtLeast(10))
        model.midiRouter.sendNoteOff(sentNote)
    }
}
