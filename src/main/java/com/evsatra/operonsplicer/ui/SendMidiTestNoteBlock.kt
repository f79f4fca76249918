/*
 * After a 350 ms pause, sends a note-off for every note in the list; an empty list sends nothing.
 */
package com.evsatra.operonsplicer.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class SendMidiTestNoteBlock(
    private val notes: List<Int>,
    private val model: OperonSplicerViewModel,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        delay(350)
        notes.forEach { note ->
            model.midiRouter.sendNoteOff(1, note)
        }
    }
}
