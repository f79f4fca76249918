/*
 * Robolectric UI tests for the FX and modulation screens. Each test starts the app with launchApp,
 * taps controls by their label through Launcher, and then checks both the text on screen and the
 * view model's variant state. Tests are independent: each one opens and closes its own app
 * instance.
 */
package com.evsatra.operonsplicer.ui

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.evsatra.operonsplicer.audio.AudioTrackBackend
import com.evsatra.operonsplicer.launchApp
import com.evsatra.operonsplicer.modulation.ModDestination
import com.evsatra.operonsplicer.nodeOnScreen
import com.evsatra.operonsplicer.onScreen
import com.evsatra.operonsplicer.presets.FxPaletteLibrary
import com.evsatra.operonsplicer.presets.VariantState
import com.evsatra.operonsplicer.stubs.Launcher
import com.evsatra.operonsplicer.textOf
import com.evsatra.operonsplicer.viewModel
import java.util.concurrent.atomic.AtomicReference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FxModTest {
    @Test
    fun fxTabsSendsAndPalettesReachTheAudio() {
        launchApp().use { app ->
            Launcher.tap("FX")
            assertTrue(FxTab.entries.all { onScreen(it.label) })
            Launcher.tap("B Hook")
            // The slider is found by its content description. Its SetProgress action is invoked
            // directly, and settle() lets the new value reach the state before it is read.
            nodeOnScreen { it.config.getOrNull(SemanticsProperties.ContentDescription) == listOf("Lane send") }
                .config[SemanticsActions.SetProgress].action!!(0.6f)
            Launcher.settle()
            // lanes[1] is the B lane selected by "B Hook", and the sends text reports 0.6 as 60%.
            assertEquals(0.6f, app.viewModel.uiState.value.variant.lanes[1].fxSend, 0.01f)
            assertTrue(textOf("sends").contains("B 60%"))

            Launcher.tap("Master FX")
            val mode = textOf("memory_mode")
            Launcher.tap("Next palette")
            // The palette is looked up by the name shown after the tap. The variant's fx must then
            // equal that palette's fx.
            val palette = FxPaletteLibrary.all().first { it.name == textOf("palette") }
            assertNotEquals(mode, textOf("memory_mode"))
            assertEquals(palette.fx, app.viewModel.uiState.value.variant.fx)
            // Reflection reads the view model's private audio field and the backend's snapshot
            // AtomicReference. This confirms the audio side received the sanitized fx. Renaming
            // either field breaks this test.
            val backend = OperonSplicerViewModel::class.java.getDeclaredField("audio").apply { isAccessible = true }.get(app.viewModel)
            @Suppress("UNCHECKED_CAST")
            val snapshot = AudioTrackBackend::class.java.getDeclaredField("snapshot").apply { isAccessible = true }.get(backend) as AtomicReference<VariantState>
            assertEquals(palette.fx.sanitized(), snapshot.get().fx)
        }
    }

    @Test
    fun modMappingKeepsItsClampedAmountAndLane() {
        launchApp().use { app ->
            val model = app.viewModel
            Launcher.tap("C Harmony")
            Launcher.tap("Mod")
            val before = model.uiState.value.variant.modulation.mappings.size
            // The added mapping reports LFO2, so tapping the LFO1 label moves the source on to
            // LFO2. The destination tap is then overridden by setModDestination.
            Launcher.tap("Source: LFO1")
            Launcher.tap("Destination: FilterCutoff")
            model.setModDestination(ModDestination.LaneDensity)
            // An amount of 1.7 is clamped to 1.0, and the mapping takes lane C from the selected
            // lane.
            model.setModAmount(1.7f)
            Launcher.tap("Add mapping")
            assertEquals("${before + 1} mappings", textOf("mapping_count"))
            val added = model.uiState.value.variant.modulation.mappings.last()
            assertEquals(listOf("LFO2", "LaneDensity", "1.0", "C"), listOf(added.source.name, added.destination.name, "${added.amount}", added.laneId))
            model.setModDestination(ModDestination.DelayMix)
            model.setModAmount(-0.4f)
            Launcher.tap("Add mapping")
            // A DelayMix mapping has no lane id, and a negative amount of -0.4 is kept as is.
            assertEquals(null to -0.4f, model.uiState.value.variant.modulation.mappings.last().let { it.laneId to it.amount })
        }
    }

    @Test
    fun recombineModulationChangesOnlyModulationAndCanBeUndone() {
        launchApp().use { app ->
            val before = app.viewModel.uiState.value.variant
            Launcher.tap("Mod")
            val depths = textOf("mod_depths")
            Launcher.tap("Recombine modulation")
            val after = app.viewModel.uiState.value.variant
            assertNotEquals(depths, textOf("mod_depths"))
            // Only the modulation changes, the lanes and fx stay equal, and the step can be
            // undone.
            assertEquals(before.lanes to before.fx, after.lanes to after.fx)
            assertTrue(app.viewModel.uiState.value.canUndoTransform)
        }
    }
}
