package com.evsatra.operonsplicer

import android.content.Context
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.evsatra.operonsplicer.stubs.AudioOutput
import com.evsatra.operonsplicer.stubs.Launcher
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context: Context get() = ApplicationProvider.getApplicationContext()

    @Test
    fun startShowsTheAnnouncementUntilDismissedAcrossRestarts() {
        assertEquals("Operon Splicer", context.getString(R.string.app_name))
        ActivityScenario.launch(MainActivity::class.java).use {
            Launcher.tap(compose, "BEGIN SELECTION")
            compose.onNodeWithText("BEGIN SELECTION").assertDoesNotExist()
            val preferences = File(context.filesDir, "operon-preferences.json")
            compose.waitUntil(5_000) { preferences.exists() && "operon_intro_v1" in preferences.readText() }
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            Launcher.runFor(Duration.ofMillis(500))
            compose.onNodeWithTag("play").assertIsDisplayed()
            compose.onNodeWithText("BEGIN SELECTION").assertDoesNotExist()
        }
    }

    @Test
    fun tabsSwitchScreens() {
        ActivityScenario.launch(MainActivity::class.java).use {
            Launcher.tap(compose, "BEGIN SELECTION")
            listOf("Pattern", "Options", "Perform").forEach { label ->
                Launcher.tap(compose, label)
                compose.onNodeWithTag("screen_title").assertTextEquals(label)
            }
        }
    }

    @Test
    fun playRunsTheTransportAndTheAudioOutputUntilStop() {
        AudioOutput.reset()
        ActivityScenario.launch(MainActivity::class.java).use {
            Launcher.tap(compose, "BEGIN SELECTION")
            Launcher.tap(compose, "Play")
            Launcher.runFor(Duration.ofSeconds(1))
            compose.onNodeWithTag("audio_status").assertTextEquals("Audio: Running")
            compose.onNodeWithText("Stop").assertIsDisplayed()
            assertTrue(AudioOutput.frames > 0 && AudioOutput.peak > 0f)
            Launcher.tap(compose, "Stop")
            compose.onNodeWithTag("audio_status").assertTextEquals("Audio: Stopped")
            val frames = AudioOutput.frames
            Launcher.runFor(Duration.ofMillis(300))
            assertEquals(frames, AudioOutput.frames)
        }
    }
}
