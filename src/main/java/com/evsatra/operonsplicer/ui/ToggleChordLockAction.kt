/*
 * Function object that forwards each invocation to the view model's toggleChordLock, with no
 * arguments.
 */
package com.evsatra.operonsplicer.ui

internal class ToggleChordLockAction(private val viewModel: OperonSplicerViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.toggleChordLock()
    }
}
