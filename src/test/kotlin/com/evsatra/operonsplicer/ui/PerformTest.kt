package com.evsatra.operonsplicer.ui

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.evsatra.operonsplicer.launchApp
import com.evsatra.operonsplicer.recombine.TransformKind
import com.evsatra.operonsplicer.stubs.Launcher.Companion.tap
import com.evsatra.operonsplicer.textOf
import com.evsatra.operonsplicer.viewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PerformTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun lockedLaneSurvivesRandomizeAndUndoRestoresTheExactVariant() {
        launchApp(compose).use { app ->
            compose.onNodeWithText("Undo").assertIsNotEnabled()
            tap(compose, "C Harmony")
            tap(compose, "Lock C")
            val before = app.viewModel.uiState.value.variant
            val laneC = compose.textOf("lane_C")
            tap(compose, "Randomize")
            assertEquals(laneC, compose.textOf("lane_C"))
            assertNotEquals(before.metadata.variantName, compose.textOf("variant_name"))
            val after = app.viewModel.uiState.value.variant
            assertEquals(before.lanes[2], after.lanes[2])
            assertTrue(listOf(0, 1, 3).all { before.lanes[it] != after.lanes[it] })
            tap(compose, "Undo")
            assertEquals(before, app.viewModel.uiState.value.variant)
            assertFalse(app.viewModel.uiState.value.canUndoTransform)
            assertEquals(before.metadata.variantName, compose.textOf("variant_name"))
        }
    }

    @Test
    fun everyTransformAndRecombineAllChangeTheScreen() {
        launchApp(compose).use {
            (TransformKind.entries.map { it.name } + "Recombine All").forEach { label ->
                val shown = (listOf("variant_name") + "ABCD".map { "lane_$it" }).map(compose::textOf)
                tap(compose, label)
                assertNotEquals(label, shown, (listOf("variant_name") + "ABCD".map { "lane_$it" }).map(compose::textOf))
            }
        }
    }

    @Test
    fun stayRelatedRecombineVariesOnlyPatternSteps() {
        launchApp(compose).use { app ->
            tap(compose, "Stay related: off")
            compose.onNodeWithText("Stay related: on").assertExists()
            val before = app.viewModel.uiState.value.variant
            tap(compose, "Recombine")
            val after = app.viewModel.uiState.value.variant
            assertTrue(after.metadata.stayRelated)
            assertNotEquals(before.lanes, after.lanes)
            val withoutSteps = { lanes: List<com.evsatra.operonsplicer.sequencer.Lane> ->
                lanes.map { it.copy(pattern = it.pattern.copy(steps = emptyList()), patternSlots = emptyList()) }
            }
            assertEquals(withoutSteps(before.lanes), withoutSteps(after.lanes))
            assertEquals(before.fx, after.fx)
            assertEquals(before.harmony, after.harmony)
        }
    }
}
