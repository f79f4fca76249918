/*
 * Function object that forwards each invocation to the view model's toggleAutoAdvanceChords, with
 * no arguments.
 */
package com.evsatra.operonsplicer.ui

internal class ToggleAutoAdvanceChordsAction(private val viewModel: OperonSplicerViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.toggleAutoAdvanceChords()
    }
}
