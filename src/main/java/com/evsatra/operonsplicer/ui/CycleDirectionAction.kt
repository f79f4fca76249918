/*
 * Function object that forwards each invocation to the view model's cycleDirection, with no
 * arguments.
 */
package com.evsatra.operonsplicer.ui

internal class CycleDirectionAction(private val viewModel: OperonSplicerViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.cycleDirection()
    }
}
