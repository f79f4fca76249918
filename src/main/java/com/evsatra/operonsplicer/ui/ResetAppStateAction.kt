/*
 * Holds the view model and exposes its app-state reset as a no-argument () -> Unit callback.
 */
package com.evsatra.operonsplicer.ui

/**
 * Calls [OperonSplicerViewModel.resetAppState].
 */
internal class ResetAppStateAction(private val viewModel: OperonSplicerViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.resetAppState()
    }
}
