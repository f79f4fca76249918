/*
 * Function object that forwards each invocation to the view model's stabilize, with no arguments.
 */
package com.evsatra.operonsplicer.ui

internal class StabilizeAction(private val viewModel: OperonSplicerViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.stabilize()
    }
}
