/*
 * (Int) -> Unit callback passing the rate unchanged to setChordChangeRate; nothing is checked
 * here.
 */
package com.evsatra.operonsplicer.ui

internal class SetChordChangeRateAction(private val viewModel: OperonSplicerViewModel) : (Int) -> Unit {
    override fun invoke(rate: Int) {
        viewModel.setChordChangeRate(rate)
    }
}
