package com.evsatra.operonsplicer

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.evsatra.operonsplicer.stubs.Launcher
import com.evsatra.operonsplicer.stubs.VirtualMidiDevice
import com.evsatra.operonsplicer.ui.OperonSplicerViewModel

/** Starts the app as its launcher does and dismisses the intro announcement. */
fun launchApp(): ActivityScenario<MainActivity> {
    VirtualMidiDevice.install()
    return ActivityScenario.launch(MainActivity::class.java).also { Launcher.tap("BEGIN SELECTION") }
}

/** The view model as MainActivity made it. */
val ActivityScenario<MainActivity>.viewModel: OperonSplicerViewModel
    get() {
        var model: OperonSplicerViewModel? = null
        onActivity { model = ViewModelProvider(it)[OperonSplicerViewModel::class.java] }
        return model!!
    }

/** The first node on screen, in any window, that matches. */
fun nodeOnScreen(matches: (SemanticsNode) -> Boolean): SemanticsNode =
    Launcher.composeRoots().flatMap { Launcher.allNodes(it.semanticsOwner.unmergedRootSemanticsNode) }.first(matches)

fun textOf(tag: String): String =
    nodeOnScreen { it.config.getOrNull(SemanticsProperties.TestTag) == tag }.config[SemanticsProperties.Text].joinToString { it.text }

fun onScreen(text: String): Boolean = text in Launcher.screenTexts()

/** Waits, letting the screen run, until the condition holds or ten seconds pass. */
fun awaitTrue(condition: () -> Boolean): Boolean {
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition() && System.currentTimeMillis() < deadline) {
        Thread.sleep(20)
        Launcher.settle()
    }
    Launcher.settle()
    return condition()
}
