/*
 * Function object that forwards each invocation to the view model's cycleScale, with no arguments.
 */
package com.evsatra.operonsplicer.ui

internal class CycleScaleAction(private val viewModel: OperonSplicerViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.cycleScale()
    }
}
