/*
 * Function object that forwards each invocation to the view model's toggleAutoEp133Mode, with no
 * arguments.
 */
package com.evsatra.operonsplicer.ui

internal class ToggleAutoEp133ModeAction(private val viewModel: OperonSplicerViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.toggleAutoEp133Mode()
    }
}
