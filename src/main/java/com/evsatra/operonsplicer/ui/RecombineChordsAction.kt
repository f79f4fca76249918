/*
 * Function object that forwards each invocation to the view model's recombineChords, with no
 * arguments.
 */
package com.evsatra.operonsplicer.ui

internal class RecombineChordsAction(private val viewModel: OperonSplicerViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.recombineChords()
    }
}
