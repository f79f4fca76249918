/*
 * Robolectric tests that drive MainActivity through the Launcher stub and check visible text,
 * tagged nodes, the preferences file and the AudioOutput stub. Each test taps "BEGIN SELECTION"
 * first, because the intro announcement covers the app until it is dismissed. The first test
 * launches twice on the same files directory, so the second launch shows what the first one saved.
 */
package com.evsatra.operonsplicer

import android.content.Context
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.evsatra.operonsplicer.stubs.AudioOutput
import com.evsatra.operonsplicer.stubs.Launcher
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val context: Context get() = ApplicationProvider.getApplicationContext()

    @Test
    fun startShowsTheAnnouncementUntilDismissedAcrossRestarts() {
        assertEquals("Operon Splicer", context.getString(R.string.app_name))
        // On the first launch the announcement is tapped away. Its dismissal reaches
        // operon-preferences.json asynchronously, so awaitTrue polls for the operon_intro_v1 key
        // for up to ten seconds instead of checking once.
        ActivityScenario.launch(MainActivity::class.java).use {
            Launcher.tap("BEGIN SELECTION")
            assertFalse(onScreen("BEGIN SELECTION"))
            val preferences = File(context.filesDir, "operon-preferences.json")
            assertTrue(awaitTrue { preferences.exists() && "operon_intro_v1" in preferences.readText() })
        }
        // The second launch gets 500 ms to load preferences. "Play" on screen with no "BEGIN
        // SELECTION" button shows the saved dismissal kept the announcement away.
        ActivityScenario.launch(MainActivity::class.java).use {
            Launcher.runFor(Duration.ofMillis(500))
            assertTrue(onScreen("Play"))
            assertFalse(onScreen("BEGIN SELECTION"))
        }
    }

    @Test
    fun tabsSwitchScreens() {
        ActivityScenario.launch(MainActivity::class.java).use {
            Launcher.tap("BEGIN SELECTION")
            // Tapping each tab label must make the node tagged screen_title read that same label.
            listOf("Pattern", "Options", "Perform").forEach { label ->
                Launcher.tap(label)
                assertEquals(label, textOf("screen_title"))
            }
        }
    }

    @Test
    fun playRunsTheTransportAndTheAudioOutputUntilStop() {
        // AudioOutput's counters outlive a single test, so they are cleared here. That way frames
        // and peak count only this test's audio.
        AudioOutput.reset()
        ActivityScenario.launch(MainActivity::class.java).use {
            Launcher.tap("BEGIN SELECTION")
            Launcher.tap("Play")
            // One second of run time lets the transport render. A positive frame count plus a
            // nonzero peak shows sound reached the output, not just silence.
            Launcher.runFor(Duration.ofSeconds(1))
            assertEquals("Audio: Running", textOf("audio_status"))
            assertTrue(onScreen("Stop"))
            assertTrue(AudioOutput.frames > 0 && AudioOutput.peak > 0f)
            Launcher.tap("Stop")
            assertEquals("Audio: Stopped", textOf("audio_status"))
            // The frame count is captured after Stop, and 300 ms more must not raise it. This
            // proves output halted, not only that the status label changed.
            val frames = AudioOutput.frames
            Launcher.runFor(Duration.ofMillis(300))
            assertEquals(frames, AudioOutput.frames)
        }
    }
}
