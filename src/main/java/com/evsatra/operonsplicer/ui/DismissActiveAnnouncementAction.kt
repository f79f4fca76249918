/*
 * Holds the view model and exposes dismissing the active announcement as a no-argument () -> Unit
 * callback.
 */
package com.evsatra.operonsplicer.ui

/**
 * Calls [OperonSplicerViewModel.dismissActiveAnnouncement].
 */
internal class DismissActiveAnnouncementAction(private val viewModel: OperonSplicerViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.dismissActiveAnnouncement()
    }
}
