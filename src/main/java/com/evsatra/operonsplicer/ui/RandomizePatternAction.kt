/*
 * Function object that forwards each invocation to the view model's randomizePattern, with no
 * arguments.
 */
package com.evsatra.operonsplicer.ui

internal class RandomizePatternAction(private val viewModel: OperonSplicerViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.randomizePattern()
    }
}
