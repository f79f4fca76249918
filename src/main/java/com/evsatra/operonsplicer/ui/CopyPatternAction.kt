/*
 * Function object that forwards each invocation to the view model's copyPattern, with no
 * arguments.
 */
package com.evsatra.operonsplicer.ui

internal class CopyPatternAction(private val viewModel: OperonSplicerViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.copyPattern()
    }
}
