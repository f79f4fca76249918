/*
 * The host's part: starts the app in Robolectric as Android would (its services included) and
 * shows what it does.
 * Run it with `mvn test -Dtest=Launcher [-Dtaps="LABEL,LABEL"]`: it launches MainActivity, lets
 * the main looper and the audio output run for a few seconds, prints the texts on screen, taps
 * each given label in turn (printing the screen after each tap), reports what the audio output
 * received, what the MIDI device stand-in received (-Doperon.midi.name names the device), the
 * files written to the MediaStore stand-in, and saves a screenshot of the window to
 * target/launcher.png.
 */
package com.evsatra.operonsplicer.stubs

import android.app.Application
import android.app.Service
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ActivityScenario
import com.evsatra.operonsplicer.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    @Test
    fun run() {
        AudioOutput.reset()
        MediaStoreStandIn.install()
        VirtualMidiDevice.install()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            runFor(Duration.ofSeconds(3))
            printScreen("start")
            System.getProperty("taps").orEmpty().split(',').map(String::trim).filter(String::isNotEmpty).forEach { label ->
                tap(label)
                runFor(Duration.ofSeconds(3))
                printScreen("after tapping \"$label\"")
            }
            println("[audio] ${AudioOutput.frames} frames received, peak ${"%.3f".format(AudioOutput.peak)}")
            println("[midi device] received: ${VirtualMidiDevice.received.joinToString(", ")}")
            MediaStoreStandIn.files().forEach { println("[media store] ${it.path} (${it.length()} bytes)") }
            shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.app.NotificationManager::class.java)).allNotifications
                .forEach { println("[notification] ${it.extras.getString("android.title")}: ${it.actions.orEmpty().joinToString { a -> a.title }}") }
            scenario.onActivity { println("[window] keepScreenOn=${it.window.decorView.rootView.keepScreenOn}") }
            scenario.onActivity { activity -> screenshot(activity.window.decorView, File("target/launcher.png")) }
        }
    }

    private fun printScreen(title: String) {
        println("=== screen $title")
        screenTexts().forEach { println("  $it") }
    }

    private fun screenshot(view: View, file: File) {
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
                hostServices()
            }
        }

        private var hostApplication: Application? = null
        private val services = mutableMapOf<String, ServiceController<out Service>>()

        /** Android's part for services: creates and starts the ones the app starts, and destroys the stopped ones. */
        fun hostServices() {
            val application = RuntimeEnvironment.getApplication()
            if (hostApplication !== application) services.clear().also { hostApplication = application }
            val shadow = shadowOf(application)
            generateSequence { shadow.nextStoppedService }.forEach { services.remove(it.component!!.className)?.destroy() }
            generateSequence { shadow.nextStartedService }.forEach { intent ->
                val name = intent.component!!.className
                @Suppress("UNCHECKED_CAST")
                val controller = services.getOrPut(name) { Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create() }
                controller.withIntent(intent).startCommand(0, 1)
                if (shadowOf(controller.get()).isStoppedBySelf) services.remove(name)?.destroy()
            }
        }

        /** Taps the clickable element whose text is the label once it shows, the newest window first. */
        fun tap(label: String) {
            val deadline = System.currentTimeMillis() + 5_000
            var node = clickable(label)
            while (node == null && System.currentTimeMillis() < deadline) {
                settle()
                node = clickable(label)
            }
            val click = checkNotNull(node) { "Nothing to tap labelled \"$label\"" }.config[SemanticsActions.OnClick]
            checkNotNull(click.action).invoke()
            settle()
        }

        /** Lets the main looper run pending work and draw a few frames. */
        fun settle() {
            repeat(4) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
                hostServices()
            }
        }

        /** The texts of the screen and its open dialogs, in order. */
        fun screenTexts(): List<String> = composeRoots().flatMap { texts(it.semanticsOwner.unmergedRootSemanticsNode) }

        fun clickable(label: String): SemanticsNode? = composeRoots().asReversed().firstNotNullOfOrNull { root ->
            allNodes(root.semanticsOwner.rootSemanticsNode).firstOrNull { node ->
                SemanticsActions.OnClick in node.config &&
                    node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label }
            }
        }

        fun composeRoots(): List<RootForTest> {
            val global = WindowManagerGlobal.getInstance()
            return global.viewRootNames.mapNotNull { global.getRootView(it) }.flatMap(::rootsIn)
        }

        private fun rootsIn(view: View): List<RootForTest> = when {
            view is RootForTest -> listOf(view)
            view is ViewGroup -> (0 until view.childCount).flatMap { rootsIn(view.getChildAt(it)) }
            else -> emptyList()
        }

        fun allNodes(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::allNodes)

        private fun texts(node: SemanticsNode): List<String> =
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)
    }
}
