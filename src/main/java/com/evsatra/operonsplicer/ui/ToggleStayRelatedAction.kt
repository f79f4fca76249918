/*
 * Function object that forwards each invocation to the view model's toggleStayRelated, with no
 * arguments.
 */
package com.evsatra.operonsplicer.ui

internal class ToggleStayRelatedAction(private val viewModel: OperonSplicerViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.toggleStayRelated()
    }
}
