/*
 * Holds the view model and exposes its mod-mapping addition as a plain () -> Unit callback.
 */
package com.evsatra.operonsplicer.ui

/**
 * Calls [OperonSplicerViewModel.addModMapping].
 */
internal class AddModMappingAction(private val viewModel: OperonSplicerViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.addModMapping()
    }
}
