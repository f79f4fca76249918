/*
 * Robolectric tests for the Pattern and Chord screens. They cover pattern slots with copy, paste
 * and clear, direction cycling, root and scale cycling, chord recombine under lock, and chord
 * auto-advance during playback. Steps are compared through the "pattern_steps" text, where an
 * inactive step shows as ".". The results are then checked against the lane's patternSlots in the
 * view model.
 */
package com.evsatra.operonsplicer.ui

import android.os.Looper
import com.evsatra.operonsplicer.launchApp
import com.evsatra.operonsplicer.textOf
import com.evsatra.operonsplicer.onScreen
import com.evsatra.operonsplicer.stubs.Launcher
import com.evsatra.operonsplicer.viewModel
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PatternChordTest {

    @Test
    fun patternSlotsRandomizeClearCopyPasteAndDirection() {
        launchApp().use { app ->
            Launcher.tap("Pattern")
            // Pasting before any copy shows a message.
            Launcher.tap("Paste")
            assertEquals("Nothing to paste: copy a pattern first", textOf("message"))
            val original = textOf("pattern_steps")
            Launcher.tap("Randomize")
            val randomized = textOf("pattern_steps")
            assertNotEquals(original, randomized)
            Launcher.tap("Copy")
            // Copy, then Paste into slot 2. Clear affects only slot 2, so slot 1 still holds the
            // randomized steps.
            Launcher.tap("Slot 2")
            Launcher.tap("Paste")
            assertEquals(randomized, textOf("pattern_steps"))
            Launcher.tap("Clear")
            assertEquals(".".repeat(randomized.length), textOf("pattern_steps"))
            Launcher.tap("Slot 1")
            assertEquals(randomized, textOf("pattern_steps"))
            // Tapping the direction label moves Forward to Reverse.
            Launcher.tap("Direction: Forward")
            assertTrue(onScreen("Direction: Reverse"))
            val laneA = app.viewModel.uiState.value.variant.lanes[0]
            assertEquals(listOf(randomized, ".".repeat(randomized.length)), laneA.patternSlots.take(2).map { it.stepsText() })

            // The copied pattern survives a lane switch. Pasting into B's slot 3 also makes it B's
            // current pattern.
            Launcher.tap("B Hook")
            Launcher.tap("Slot 3")
            Launcher.tap("Paste")
            val laneB = app.viewModel.uiState.value.variant.lanes[1]
            assertEquals(randomized, laneB.patternSlots[2].stepsText())
            assertEquals(laneB.patternSlots[2], laneB.pattern)
        }
    }

    @Test
    fun chordRootScaleRecombineLockAndRate() {
        launchApp().use { app ->
            Launcher.tap("Chord")
            val harmony = textOf("harmony")
            // From the default root A, one cycle gives A# with the scale unchanged.
            Launcher.tap("Cycle root")
            assertEquals("Root: A# · Scale: Natural Minor / Aeolian", textOf("harmony"))
            Launcher.tap("Cycle scale")
            assertNotEquals(harmony, textOf("harmony"))
            val chords = textOf("chords")
            Launcher.tap("Recombine chords")
            val recombined = textOf("chords")
            assertNotEquals(chords, recombined)
            // With the lock on, recombine leaves the chords alone and reports the lock.
            Launcher.tap("Chord lock: off")
            Launcher.tap("Recombine chords")
            assertEquals(recombined, textOf("chords"))
            assertEquals("Chord progression is locked", textOf("message"))
            // Sets 2 bars per chord, and switches auto-advance from on to off.
            Launcher.tap("2 bars")
            Launcher.tap("Auto-advance: on")
            assertTrue(onScreen("Auto-advance: off"))
            val progression = app.viewModel.uiState.value.variant.harmony.progression
            assertEquals(2 to true, progression.barsPerChord to progression.locked)
        }
    }

    @Test
    fun autoAdvanceMovesTheChordOnlyAtBarBoundariesAndNotWhenLocked() {
        launchApp().use { app ->
            val model = app.viewModel
            // Advances the main looper in 5 ms slices until the transport reaches the requested
            // step, then reads the chord index.
            val chordAt = { step: Int ->
                while (model.uiState.value.variant.transport.currentStep < step) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5))
                }
                model.uiState.value.variant.harmony.currentChordIndex
            }
            model.togglePlay()
            // The chord changes at steps 16 and 32 but not at 15 or 31, so it advances on 16-step
            // boundaries. After the lock, step 48 still shows chord 2.
            assertEquals(listOf(0, 1, 1, 2), listOf(15, 16, 31, 32).map(chordAt))
            model.toggleChordLock()
            assertEquals(2, chordAt(48))
            model.togglePlay()
        }
    }
}
