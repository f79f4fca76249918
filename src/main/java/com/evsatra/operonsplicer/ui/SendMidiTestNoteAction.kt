/*
 * Function object that forwards each invocation to the view model's sendMidiTestNote, with no
 * arguments.
 */
package com.evsatra.operonsplicer.ui

internal class SendMidiTestNoteAction(private val viewModel: OperonSplicerViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.sendMidiTestNote()
    }
}
