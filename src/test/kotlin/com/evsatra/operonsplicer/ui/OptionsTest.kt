/*
 * Robolectric tests for the Options screen: keeping the screen awake, background playback, and
 * master volume with its resets. Each test starts the app, taps labeled controls through Launcher,
 * and reads the view model's transport or variant state. The last test relaunches MainActivity to
 * check which settings outlive the activity.
 */
package com.evsatra.operonsplicer.ui

import android.app.NotificationManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.evsatra.operonsplicer.MainActivity
import com.evsatra.operonsplicer.awaitTrue
import com.evsatra.operonsplicer.launchApp
import com.evsatra.operonsplicer.nodeOnScreen
import com.evsatra.operonsplicer.onScreen
import com.evsatra.operonsplicer.stubs.Launcher
import com.evsatra.operonsplicer.viewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OptionsTest {
    /**
     * A getter, so every read returns the notifications posted so far through Robolectric's shadow
     * of NotificationManager.
     */
    private val notifications
        get() = shadowOf(ApplicationProvider.getApplicationContext<android.content.Context>().getSystemService(NotificationManager::class.java)).allNotifications

    @Test
    fun screenStaysOnOnlyWhilePlayingWithTheOptionOn() {
        launchApp().use { app ->
            var root: android.view.View? = null
            // The root view is captured on the activity so that keepScreenOn can be read after
            // each tap.
            app.onActivity { root = it.window.decorView.rootView }
            Launcher.tap("Play")
            // By default, playing keeps the screen on. The option label shows its current value,
            // so tapping "…: on" turns it off, and the next Play leaves keepScreenOn false.
            assertTrue(root!!.keepScreenOn)
            Launcher.tap("Stop")
            assertFalse(root!!.keepScreenOn)
            Launcher.tap("Options")
            Launcher.tap("Keep screen awake while playing: on")
            Launcher.tap("Play")
            assertFalse(root!!.keepScreenOn)
            Launcher.tap("Stop")
        }
    }

    @Test
    fun backgroundPlaybackNotificationStopsPlaybackAndLeavingWithoutItStops() {
        launchApp().use { app ->
            Launcher.tap("Play")
            // Moving the activity to CREATED sends it to the background. With the background
            // option off, that stops playback.
            app.moveToState(Lifecycle.State.CREATED)
            Launcher.settle()
            assertFalse(app.viewModel.uiState.value.variant.transport.isPlaying)
            app.moveToState(Lifecycle.State.RESUMED)
            Launcher.tap("Options")
            Launcher.tap("Continue playing in background: off")
            Launcher.tap("Play")
            app.moveToState(Lifecycle.State.CREATED)
            Launcher.settle()
            // With the option on, playback keeps running. Exactly one notification is posted,
            // carrying one "Stop playback" action, and sending that action's intent stops
            // playback.
            assertTrue(app.viewModel.uiState.value.variant.transport.isPlaying)
            val notification = notifications.single()
            assertEquals("Stop playback", notification.actions.single().title)
            notification.actions.single().actionIntent.send()
            Launcher.settle()
            assertFalse(app.viewModel.uiState.value.variant.transport.isPlaying)
        }
    }

    @Test
    fun masterVolumeIsKeptAndResetsRestoreDefaults() {
        launchApp().use { app ->
            Launcher.tap("Options")
            nodeOnScreen { it.config.getOrNull(SemanticsProperties.ContentDescription) == listOf("Master volume") }
                .config[SemanticsActions.SetProgress].action!!(0.3f)
            Launcher.settle()
            assertEquals(0.3f, app.viewModel.uiState.value.variant.masterVolume, 0.01f)
            // Randomize and "Reset to default" must leave master volume at 0.3. The next launch
            // expects it, and the reset loads Neon Minor Drift at step 0.
            Launcher.tap("Perform")
            Launcher.tap("Randomize")
            Launcher.tap("Options")
            Launcher.tap("Reset to default")
            assertTrue(onScreen("Reset to Neon Minor Drift") && onScreen("Neon Minor Drift · 120 BPM · step 0"))
            Launcher.runFor(java.time.Duration.ofMillis(300))
        }
        ActivityScenario.launch(MainActivity::class.java).use { app ->
            assertTrue(awaitTrue { app.viewModel.uiState.value.variant.masterVolume in 0.29f..0.31f })
            Launcher.tap("Options")
            Launcher.tap("Reset app state")
            // "Reset app state" returns to the selection screen and restores the default volume of
            // 0.8.
            assertTrue(onScreen("BEGIN SELECTION"))
            assertEquals(0.8f, app.viewModel.uiState.value.variant.masterVolume)
        }
    }
}
