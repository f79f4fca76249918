/*
 * Function object that forwards each invocation to the view model's clearPattern, with no
 * arguments.
 */
package com.evsatra.operonsplicer.ui

internal class ClearPatternAction(private val viewModel: OperonSplicerViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.clearPattern()
    }
}
