/*
 * Draws the harmony controls from the current UI state and sends every edit to the view model
 * through remembered handler objects. Root, scale, progression, lock, auto-advance and rate are
 * all read from state.variant.harmony. Each change made in the view model therefore comes back as
 * a new state and recomposes this panel.
 */
package com.evsatra.operonsplicer.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/**
 * The bar counts offered as chips. A progression whose barsPerChord is any other value shows none
 * of the chips selected.
 */
private val CHORD_CHANGE_RATES = listOf(1, 2, 4)

/** Harmony: root, scale, the progression with its current chord, lock, auto-advance and rate. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ChordPanel(state: OperonSplicerUiState, viewModel: OperonSplicerViewModel) {
    val harmony = state.variant.harmony
    val progression = harmony.progression
    // The replacement acts on every lowercase s in the root's enum name, not only on a trailing
    // one.
    Text("Root: ${harmony.root.name.replace("s", "#")} · Scale: ${harmony.scale.displayName}", color = operonPalette.text, modifier = Modifier.testTag("harmony"))
    Text(
        progression.chords.mapIndexed { index, chord ->
            if (index == harmony.currentChordIndex % progression.chords.size.coerceAtLeast(1)) "[${chord.displayName}]" else chord.displayName
        }.joinToString("  "),
        color = operonPalette.scheme.primary,
        modifier = Modifier.testTag("chords"),
    )
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // remember(viewModel) keeps one handler object per view model, so recomposition does not
        // hand the buttons a new lambda each time.
        OutlinedButton(onClick = remember(viewModel) { CycleRootAction(viewModel) }) { Text("Cycle root") }
        OutlinedButton(onClick = remember(viewModel) { CycleScaleAction(viewModel) }) { Text("Cycle scale") }
        Button(onClick = remember(viewModel) { RecombineChordsAction(viewModel) }) { Text("Recombine chords") }
    }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        OnOffChip("Chord lock", progression.locked, remember(viewModel) { ToggleChordLockAction(viewModel) })
        OnOffChip("Auto-advance", harmony.autoAdvanceChords, remember(viewModel) { ToggleAutoAdvanceChordsAction(viewModel) })
    }
    // Made once outside the loop and shared by all three rate chips.
    val setRate = remember(viewModel) { SetChordChangeRateAction(viewModel) }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        CHORD_CHANGE_RATES.forEach { rate ->
            FilterChip(
                selected = progression.barsPerChord == rate,
                onClick = { setRate(rate) },
                label = { Text(if (rate == 1) "1 bar" else "$rate bars") },
            )
        }
    }
}
