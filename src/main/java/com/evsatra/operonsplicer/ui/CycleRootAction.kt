/*
 * Function object that forwards each invocation to the view model's cycleRoot, with no arguments.
 */
package com.evsatra.operonsplicer.ui

internal class CycleRootAction(private val viewModel: OperonSplicerViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.cycleRoot()
    }
}
