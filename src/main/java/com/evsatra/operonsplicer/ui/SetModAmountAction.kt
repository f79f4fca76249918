/*
 * (Float) -> Unit callback handing the amount straight to setModAmount; no clamping or checks
 * happen here.
 */
package com.evsatra.operonsplicer.ui

/**
 * Calls [OperonSplicerViewModel.setModAmount].
 */
internal class SetModAmountAction(private val viewModel: OperonSplicerViewModel) : (Float) -> Unit {
    override fun invoke(amount: Float) {
        viewModel.setModAmount(amount)
    }
}
