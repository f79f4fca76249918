/*
 * Robolectric tests for the Presets screen: loading built-in presets, refusing to delete them, and
 * saving, favoriting and deleting user presets across restarts. Restart tests close the first app,
 * then launch MainActivity again and wait with awaitTrue for the stored state to appear.
 */
package com.evsatra.operonsplicer.ui

import androidx.test.core.app.ActivityScenario
import com.evsatra.operonsplicer.MainActivity
import com.evsatra.operonsplicer.awaitTrue
import com.evsatra.operonsplicer.launchApp
import com.evsatra.operonsplicer.onScreen
import com.evsatra.operonsplicer.stubs.Launcher
import com.evsatra.operonsplicer.viewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PresetScreenTest {
    @Test
    fun builtInPresetsLoadAndRefuseDelete() {
        launchApp().use { app ->
            Launcher.tap("Presets")
            // A fresh start lists 36 built-in presets and no saved ones.
            assertTrue(onScreen("Built-in (36)") && onScreen("Saved (0)"))
            Launcher.tap("Industrial Glass")
            assertTrue(onScreen("Industrial Glass · 132 BPM · step 0"))
            val builtIn = app.viewModel.uiState.value.presets.first()
            // Calling deletePreset on a built-in preset leaves all 36 in place and shows no delete
            // control for it.
            app.viewModel.deletePreset(builtIn)
            Launcher.settle()
            assertFalse(onScreen("Delete ${builtIn.state.metadata.variantName}"))
            assertEquals(36, app.viewModel.uiState.value.presets.size)
        }
    }

    @Test
    fun stabilizedPresetSurvivesRestartUnchangedButForItsStampAndDeletes() {
        // The variant returned from the use block is the randomized state that Stabilize saved.
        val variant = launchApp().use { app ->
            Launcher.tap("Perform")
            Launcher.tap("Randomize")
            Launcher.tap("Presets")
            Launcher.tap("Stabilize")
            assertTrue(awaitTrue { app.viewModel.uiState.value.currentSavedVariantId != null })
            app.viewModel.uiState.value.variant
        }
        ActivityScenario.launch(MainActivity::class.java).use { app ->
            Launcher.tap("Presets")
            assertTrue(awaitTrue { onScreen("Saved (1)") })
            val saved = app.viewModel.uiState.value.presets.single { it.isUserSaved }
            assertTrue(saved.state.metadata.stabilizedAtEpochMs > 0)
            // After relaunch, the saved state must equal that variant except for its positive
            // stabilized stamp, so the stamp is copied over before comparing.
            assertEquals(variant, saved.state.copy(metadata = saved.state.metadata.copy(stabilizedAtEpochMs = variant.metadata.stabilizedAtEpochMs)))
            // Loading the saved preset by name sets it as the current saved variant, and Delete
            // removes it.
            Launcher.tap(variant.metadata.variantName)
            assertEquals(saved.id, app.viewModel.uiState.value.currentSavedVariantId)
            Launcher.tap("Delete ${variant.metadata.variantName}")
            assertTrue(awaitTrue { onScreen("Saved (0)") })
        }
    }

    @Test
    fun favoriteStaysMarkedAfterRestart() {
        launchApp().use {
            Launcher.tap("Presets")
            // The ☆ prefix marks a preset that is not a favorite and ★ marks a favorite. The mark
            // must remain after relaunch.
            Launcher.tap("☆ Lo-Fi Orbit")
            assertTrue(onScreen("★ Lo-Fi Orbit"))
            Launcher.runFor(java.time.Duration.ofMillis(300))
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            Launcher.tap("Presets")
            assertTrue(awaitTrue { onScreen("★ Lo-Fi Orbit") })
        }
    }
}
