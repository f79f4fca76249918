/*
 * The host's part: starts the app in Robolectric as Android would and shows what it does.
 * Run it with `mvn test -Dtest=Launcher [-Dtaps="LABEL,LABEL"]`: it launches MainActivity, lets
 * the main looper and the audio output run for a few seconds, prints the texts on screen, taps
 * each given label in turn (printing the screen after each tap), reports what the audio output
 * received and saves a screenshot of the window to target/launcher.png.
 */
package com.evsatra.operonsplicer.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import com.evsatra.operonsplicer.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun run() {
        AudioOutput.reset()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            runFor(Duration.ofSeconds(3))
            printScreen("start")
            System.getProperty("taps").orEmpty().split(',').map(String::trim).filter(String::isNotEmpty).forEach { label ->
                tap(compose, label)
                runFor(Duration.ofSeconds(3))
                printScreen("after tapping \"$label\"")
            }
            println("[audio] ${AudioOutput.frames} frames received, peak ${"%.3f".format(AudioOutput.peak)}")
            scenario.onActivity { activity -> screenshot(activity.window.decorView, File("target/launcher.png")) }
        }
    }

    private fun printScreen(title: String) {
        println("=== screen $title")
        compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { root -> screenTexts(root).forEach { println("  $it") } }
    }

    private fun screenshot(view: android.view.View, file: File) {
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("[screenshot] ${file.path} ${bitmap.width}x${bitmap.height}")
    }

    companion object {
        /** Runs the main looper alongside real time, so the step clock and the audio thread both move. */
        fun runFor(duration: Duration) {
            val slice = Duration.ofMillis(50)
            repeat((duration.toMillis() / slice.toMillis()).toInt()) {
                Thread.sleep(slice.toMillis())
                shadowOf(Looper.getMainLooper()).idleFor(slice)
            }
        }

        /** Taps the clickable node whose text is the label once it shows, scrolling it into view first. */
        fun tap(compose: androidx.compose.ui.test.junit4.ComposeTestRule, label: String) {
            val matcher = hasText(label) and hasClickAction()
            compose.waitUntil(5_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
            val node = compose.onAllNodes(matcher)[0]
            runCatching { node.performScrollTo() }
            node.performClick()
            compose.waitForIdle()
        }

        fun screenTexts(node: SemanticsNode): List<String> =
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                node.children.flatMap { screenTexts(it) }
    }
}
