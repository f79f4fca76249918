/*
 * Holds the view model and exposes the keep-screen-awake-while-playing toggle as a plain () ->
 * Unit callback taking no arguments.
 */
package com.evsatra.operonsplicer.ui

/**
 * Calls [OperonSplicerViewModel.toggleKeepScreenAwakeWhilePlaying].
 */
internal class ToggleKeepScreenAwakeWhilePlayingAction(private val viewModel: OperonSplicerViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.toggleKeepScreenAwakeWhilePlaying()
    }
}
