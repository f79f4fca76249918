package com.evsatra.operonsplicer

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.evsatra.operonsplicer.stubs.Launcher
import com.evsatra.operonsplicer.ui.OperonSplicerViewModel

/** Starts the app as its launcher does and dismisses the intro announcement. */
fun launchApp(compose: ComposeTestRule): ActivityScenario<MainActivity> =
    ActivityScenario.launch(MainActivity::class.java).also { Launcher.tap(compose, "BEGIN SELECTION") }

/** The view model as MainActivity made it. */
val ActivityScenario<MainActivity>.viewModel: OperonSplicerViewModel
    get() {
        var model: OperonSplicerViewModel? = null
        onActivity { model = ViewModelProvider(it)[OperonSplicerViewModel::class.java] }
        return model!!
    }

fun ComposeTestRule.textOf(tag: String): String =
    onNodeWithTag(tag).fetchSemanticsNode().config[SemanticsProperties.Text].joinToString { it.text }
