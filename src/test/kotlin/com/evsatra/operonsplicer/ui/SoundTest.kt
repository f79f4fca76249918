/*
 * Exercises the Sound screen under Robolectric. It covers saving, favouriting, loading and
 * deleting lane sounds across an activity restart, the timbre slider under lane lock, a failing
 * sound store, and WAV rendering into MediaStoreStandIn. Background work is awaited by polling the
 * view model's busy flags through awaitTrue before screen texts, uiState or written files are
 * checked.
 */
package com.evsatra.operonsplicer.ui

import android.content.Context
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.evsatra.operonsplicer.awaitTrue
import com.evsatra.operonsplicer.nodeOnScreen
import androidx.test.core.app.ApplicationProvider
import com.evsatra.operonsplicer.audio.WavClipRenderer
import androidx.test.core.app.ActivityScenario
import com.evsatra.operonsplicer.MainActivity
import com.evsatra.operonsplicer.launchApp
import com.evsatra.operonsplicer.presets.LaneSoundPatch
import com.evsatra.operonsplicer.stubs.Launcher
import com.evsatra.operonsplicer.stubs.MediaStoreStandIn
import com.evsatra.operonsplicer.viewModel
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SoundTest {
    @get:Rule
    val media = TemporaryFolder()

    @Before
    fun installMediaStore() {
        // Exports land in this test's temporary folder, which the sampling test walks to find
        // leftover files.
        System.setProperty(MediaStoreStandIn.FOLDER_PROPERTY, media.root.path)
        MediaStoreStandIn.install()
    }

    @Test
    fun savedSoundSurvivesRestartAndLoadsFavoritesAndDeletes() {
        val saved = launchApp().use { app ->
            Launcher.tap("Sound")
            Launcher.tap("Instrument tools")
            Launcher.tap("Save")
            assertTrue(awaitTrue { !app.viewModel.uiState.value.soundOperationInProgress })
            assertTrue("Saved Simple Synth 1" in Launcher.screenTexts())
            app.viewModel.uiState.value.variant.lanes[0]
        }
        // This second launch must list the sound that the first launch stored.
        ActivityScenario.launch(MainActivity::class.java).use { app ->
            Launcher.tap("Sound")
            // Two recipe steps change lane A's engine, which gives the later Load a visible
            // difference to undo.
            Launcher.tap("Next recipe")
            Launcher.tap("Next recipe")
            assertNotEquals(saved.engineType, app.viewModel.uiState.value.variant.lanes[0].engineType)
            Launcher.tap("Instrument tools")
            Launcher.tap("Saved")
            Launcher.tap("Favorite")
            assertTrue(awaitTrue { !app.viewModel.uiState.value.soundOperationInProgress })
            assertTrue("Unstar" in Launcher.screenTexts())
            Launcher.tap("Load")
            val loaded = app.viewModel.uiState.value.variant.lanes[0]
            // Both the patch view and the raw lane fields must match what was saved.
            assertEquals(LaneSoundPatch.fromLane(saved), LaneSoundPatch.fromLane(loaded))
            assertEquals(
                listOf(saved.engineType, saved.waveform, saved.attack, saved.decay, saved.sustain, saved.release, saved.timbre),
                listOf(loaded.engineType, loaded.waveform, loaded.attack, loaded.decay, loaded.sustain, loaded.release, loaded.timbre),
            )
            // Launcher.tap searches the newest window first, so the second Delete lands on any
            // dialog that the first tap opens.
            Launcher.tap("Delete")
            Launcher.tap("Delete")
            assertTrue(awaitTrue { !app.viewModel.uiState.value.soundOperationInProgress })
            assertTrue("No saved sounds" in Launcher.screenTexts())
        }
    }

    @Test
    fun timbreSliderEditsTheLaneUnlessLocked() {
        launchApp().use { app ->
            Launcher.tap("Sound")
            Launcher.tap("Instrument tools")
            // This is a lambda so that the node is looked up again after the lock, and its config
            // then reflects the recomposed slider.
            val slider = { nodeOnScreen { it.config.getOrNull(SemanticsProperties.ContentDescription) == listOf("Tone character") } }
            slider().config[SemanticsActions.SetProgress].action!!(0.9f)
            Launcher.settle()
            assertEquals(0.9f, app.viewModel.uiState.value.variant.lanes[0].timbre, 0.01f)
            // Locking lane A must disable the slider that edits lanes[0].
            app.viewModel.toggleLaneLock("A")
            Launcher.settle()
            assertTrue(SemanticsProperties.Disabled in slider().config)
        }
    }

    @Test
    fun failedStoreCallReportsAndClearsTheBusyFlag() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // This creates a plain file named "sounds" in filesDir; createNewFile returns true only if
        // nothing had that name yet. The save below must then report failure and clear the busy
        // flag.
        assertTrue(File(context.filesDir, "sounds").createNewFile())
        launchApp().use { app ->
            app.viewModel.saveLaneSound("Broken", emptySet())
            assertTrue(awaitTrue { !app.viewModel.uiState.value.soundOperationInProgress })
            assertTrue(app.viewModel.uiState.value.soundBankMessage!!.startsWith("Sound operation failed: "))
        }
    }

    @Test
    fun samplingWritesWavFilesOfTheBeatLengthOrNothingOnFailure() {
        launchApp().use { app ->
            val bpm = app.viewModel.uiState.value.variant.transport.bpm
            Launcher.tap("Sound")
            Launcher.tap("Sampling")
            Launcher.tap("4")
            Launcher.tap("Render WAV")
            assertTrue(awaitTrue { !app.viewModel.uiState.value.clipExportInProgress })
            val mix = MediaStoreStandIn.files().single()
            // The first 44 bytes are the WAV header, which is read little-endian.
            val header = ByteBuffer.wrap(mix.readBytes(), 0, 44).order(ByteOrder.LITTLE_ENDIAN)
            assertEquals("RIFF", String(mix.readBytes(), 0, 4))
            val dataBytes = WavClipRenderer().framesForBeats(bpm, 4) * 4
            // Offset 40 holds the data chunk size. At four bytes per frame, 96,000 frames give
            // 384,000 data bytes and a 384,044-byte file.
            assertEquals(dataBytes, header.getInt(40))
            assertEquals(44L + dataBytes, mix.length())

            Launcher.tap("Four lane stems")
            Launcher.tap("Render WAV")
            assertTrue(awaitTrue { !app.viewModel.uiState.value.clipExportInProgress })
            // The count is the one earlier mix plus four lane stems.
            assertEquals(5, MediaStoreStandIn.files().size)

            val before = media.root.walk().filter(File::isFile).toSet()
            // Opening the row whose URI ends in 8 throws during this render. Afterwards the
            // message must carry the cause, and the folder must hold exactly the files it had
            // before, pending dot-prefixed ones included, since walk sees those too.
            MediaStoreStandIn.beforeOpen = { uri: Uri -> if (uri.lastPathSegment == "8") throw IOException("disk full") }
            Launcher.tap("Render WAV")
            assertTrue(awaitTrue { !app.viewModel.uiState.value.clipExportInProgress })
            assertEquals("Export failed: disk full", app.viewModel.uiState.value.message)
            assertEquals(before, media.root.walk().filter(File::isFile).toSet())
        }
    }
}
