/*
 * Function object for recombineModulation; ModFxRecombineModulationAction makes the identical call
 * on its own view model reference.
 */
package com.evsatra.operonsplicer.ui

/**
 * Calls [OperonSplicerViewModel.recombineModulation].
 */
internal class ModScreenRecombineModulationAction(private val viewModel: OperonSplicerViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.recombineModulation()
    }
}
