/*
 * Holds the view model and exposes the continue-playing-in-background toggle as a plain () -> Unit
 * callback taking no arguments.
 */
package com.evsatra.operonsplicer.ui

/**
 * Calls [OperonSplicerViewModel.toggleContinuePlayingInBackground].
 */
internal class ToggleContinuePlayingInBackgroundAction(private val viewModel: OperonSplicerViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.toggleContinuePlayingInBackground()
    }
}
