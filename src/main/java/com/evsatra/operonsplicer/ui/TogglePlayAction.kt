/*
 * Function object that forwards each invocation to the view model's togglePlay, with no arguments.
 */
package com.evsatra.operonsplicer.ui

internal class TogglePlayAction(private val viewModel: OperonSplicerViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.togglePlay()
    }
}
