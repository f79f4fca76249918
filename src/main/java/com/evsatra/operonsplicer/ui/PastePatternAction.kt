/*
 * Function object that forwards each invocation to the view model's pastePattern, with no
 * arguments.
 */
package com.evsatra.operonsplicer.ui

internal class PastePatternAction(private val viewModel: OperonSplicerViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.pastePattern()
    }
}
