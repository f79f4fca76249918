/*
 * Robolectric tests for the Perform screen's lane lock, Randomize and Undo, every transform
 * button, and stay-related recombine. Each test compares the view model's variant before and after
 * a tap, or the text shown for the variant name and lanes A to D.
 */
package com.evsatra.operonsplicer.ui

import androidx.compose.ui.semantics.SemanticsProperties
import com.evsatra.operonsplicer.launchApp
import com.evsatra.operonsplicer.recombine.TransformKind
import com.evsatra.operonsplicer.textOf
import com.evsatra.operonsplicer.onScreen
import com.evsatra.operonsplicer.stubs.Launcher
import com.evsatra.operonsplicer.viewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PerformTest {

    @Test
    fun lockedLaneSurvivesRandomizeAndUndoRestoresTheExactVariant() {
        launchApp().use { app ->
            assertTrue(SemanticsProperties.Disabled in Launcher.clickable("Undo")!!.config)
            Launcher.tap("C Harmony")
            // Locks lane C, which is lanes[2].
            Launcher.tap("Lock C")
            val before = app.viewModel.uiState.value.variant
            val laneC = textOf("lane_C")
            Launcher.tap("Randomize")
            assertEquals(laneC, textOf("lane_C"))
            assertNotEquals(before.metadata.variantName, textOf("variant_name"))
            val after = app.viewModel.uiState.value.variant
            assertEquals(before.lanes[2], after.lanes[2])
            // Randomize changes every unlocked lane and the variant name but keeps lane C equal.
            assertTrue(listOf(0, 1, 3).all { before.lanes[it] != after.lanes[it] })
            Launcher.tap("Undo")
            // Undo restores a variant equal to the one from before, and afterwards no further undo
            // is offered.
            assertEquals(before, app.viewModel.uiState.value.variant)
            assertFalse(app.viewModel.uiState.value.canUndoTransform)
            assertEquals(before.metadata.variantName, textOf("variant_name"))
        }
    }

    @Test
    fun everyTransformAndRecombineAllChangeTheScreen() {
        launchApp().use {
            (TransformKind.entries.map { it.name } + "Recombine All").forEach { label ->
                val shown = (listOf("variant_name") + "ABCD".map { "lane_$it" }).map(::textOf)
                Launcher.tap(label)
                assertNotEquals(label, shown, (listOf("variant_name") + "ABCD".map { "lane_$it" }).map(::textOf))
            }
        }
    }

    @Test
    fun stayRelatedRecombineVariesOnlyPatternSteps() {
        launchApp().use { app ->
            Launcher.tap("Stay related: off")
            assertTrue(onScreen("Stay related: on"))
            val before = app.viewModel.uiState.value.variant
            Launcher.tap("Recombine")
            val after = app.viewModel.uiState.value.variant
            assertTrue(after.metadata.stayRelated)
            assertNotEquals(before.lanes, after.lanes)
            // Clears steps and slots so that only the other lane fields are compared. Stay-related
            // recombine must change nothing but those, and must keep fx and harmony.
            val withoutSteps = { lanes: List<com.evsatra.operonsplicer.sequencer.Lane> ->
                lanes.map { it.copy(pattern = it.pattern.copy(steps = emptyList()), patternSlots = emptyList()) }
            }
            assertEquals(withoutSteps(before.lanes), withoutSteps(after.lanes))
            assertEquals(before.fx, after.fx)
            assertEquals(before.harmony, after.harmony)
        }
    }
}
