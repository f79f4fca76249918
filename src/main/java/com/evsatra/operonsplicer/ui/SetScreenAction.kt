/*
 * (AppScreen) -> Unit callback that passes the chosen screen unchanged to the view model's
 * setScreen.
 */
package com.evsatra.operonsplicer.ui

internal class SetScreenAction(private val viewModel: OperonSplicerViewModel) : (AppScreen) -> Unit {
    override fun invoke(screen: AppScreen) {
        viewModel.setScreen(screen)
    }
}
