package com.evsatra.operonsplicer.ui

import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.evsatra.operonsplicer.launchApp
import com.evsatra.operonsplicer.stubs.Launcher.Companion.tap
import com.evsatra.operonsplicer.textOf
import com.evsatra.operonsplicer.viewModel
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PatternChordTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun patternSlotsRandomizeClearCopyPasteAndDirection() {
        launchApp(compose).use { app ->
            tap(compose, "Pattern")
            tap(compose, "Paste")
            assertEquals("Nothing to paste: copy a pattern first", compose.textOf("message"))
            val original = compose.textOf("pattern_steps")
            tap(compose, "Randomize")
            val randomized = compose.textOf("pattern_steps")
            assertNotEquals(original, randomized)
            tap(compose, "Copy")
            tap(compose, "Slot 2")
            tap(compose, "Paste")
            assertEquals(randomized, compose.textOf("pattern_steps"))
            tap(compose, "Clear")
            assertEquals(".".repeat(randomized.length), compose.textOf("pattern_steps"))
            tap(compose, "Slot 1")
            assertEquals(randomized, compose.textOf("pattern_steps"))
            tap(compose, "Direction: Forward")
            compose.onNodeWithText("Direction: Reverse").assertExists()
            val laneA = app.viewModel.uiState.value.variant.lanes[0]
            assertEquals(listOf(randomized, ".".repeat(randomized.length)), laneA.patternSlots.take(2).map { it.stepsText() })

            tap(compose, "B Hook")
            tap(compose, "Slot 3")
            tap(compose, "Paste")
            val laneB = app.viewModel.uiState.value.variant.lanes[1]
            assertEquals(randomized, laneB.patternSlots[2].stepsText())
            assertEquals(laneB.patternSlots[2], laneB.pattern)
        }
    }

    @Test
    fun chordRootScaleRecombineLockAndRate() {
        launchApp(compose).use { app ->
            tap(compose, "Chord")
            val harmony = compose.textOf("harmony")
            tap(compose, "Cycle root")
            assertEquals("Root: A# · Scale: Natural Minor / Aeolian", compose.textOf("harmony"))
            tap(compose, "Cycle scale")
            assertNotEquals(harmony, compose.textOf("harmony"))
            val chords = compose.textOf("chords")
            tap(compose, "Recombine chords")
            val recombined = compose.textOf("chords")
            assertNotEquals(chords, recombined)
            tap(compose, "Chord lock: off")
            tap(compose, "Recombine chords")
            assertEquals(recombined, compose.textOf("chords"))
            assertEquals("Chord progression is locked", compose.textOf("message"))
            tap(compose, "2 bars")
            tap(compose, "Auto-advance: on")
            compose.onNodeWithText("Auto-advance: off").assertExists()
            val progression = app.viewModel.uiState.value.variant.harmony.progression
            assertEquals(2 to true, progression.barsPerChord to progression.locked)
        }
    }

    @Test
    fun autoAdvanceMovesTheChordOnlyAtBarBoundariesAndNotWhenLocked() {
        launchApp(compose).use { app ->
            val model = app.viewModel
            val chordAt = { step: Int ->
                while (model.uiState.value.variant.transport.currentStep < step) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5))
                }
                model.uiState.value.variant.harmony.currentChordIndex
            }
            model.togglePlay()
            assertEquals(listOf(0, 1, 1, 2), listOf(15, 16, 31, 32).map(chordAt))
            model.toggleChordLock()
            assertEquals(2, chordAt(48))
            model.togglePlay()
        }
    }
}
