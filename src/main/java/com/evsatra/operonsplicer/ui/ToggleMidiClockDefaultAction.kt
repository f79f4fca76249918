/*
 * Function object that forwards each invocation to the view model's toggleMidiClockDefault, with
 * no arguments.
 */
package com.evsatra.operonsplicer.ui

internal class ToggleMidiClockDefaultAction(private val viewModel: OperonSplicerViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.toggleMidiClockDefault()
    }
}
