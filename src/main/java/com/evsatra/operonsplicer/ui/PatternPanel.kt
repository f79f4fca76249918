/*
 * Shows and edits the pattern of the lane picked in the lane chips: the step row, one chip per
 * pattern slot, and a row of pattern commands. Every control forwards to the view model. What is
 * drawn comes only from the passed state, so a click shows up only once the next state arrives.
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
import com.evsatra.operonsplicer.sequencer.PATTERN_SLOT_COUNT

/** The selected lane's pattern: slot, steps, direction, and randomize, clear, copy and paste. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun PatternPanel(state: OperonSplicerUiState, viewModel: OperonSplicerViewModel) {
    LaneChips(state, viewModel)
    // If no lane matches the selected id, the panel stops after the lane chips and draws nothing
    // else.
    val lane = state.variant.lanes.firstOrNull { it.id == state.selectedLaneId } ?: return
    Text("Lane ${lane.id} ${lane.name} · slot ${state.selectedPatternSlot} · ${lane.direction}", color = operonPalette.text)
    // Tagged for UI tests. For example, steps that are active, silent, active read "x.x".
    Text(lane.pattern.stepsText(), color = operonPalette.scheme.primary, modifier = Modifier.testTag("pattern_steps"))
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        (1..PATTERN_SLOT_COUNT).forEach { slot ->
            FilterChip(
                selected = slot == state.selectedPatternSlot,
                onClick = { viewModel.selectPatternSlot(slot) },
                label = { Text("Slot $slot") },
            )
        }
    }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Each handler is remembered per view model and is given only the view model, never the
        // lane drawn here.
        Button(onClick = remember(viewModel) { RandomizePatternAction(viewModel) }) { Text("Randomize") }
        OutlinedButton(onClick = remember(viewModel) { ClearPatternAction(viewModel) }) { Text("Clear") }
        OutlinedButton(onClick = remember(viewModel) { CopyPatternAction(viewModel) }) { Text("Copy") }
        OutlinedButton(onClick = remember(viewModel) { PastePatternAction(viewModel) }) { Text("Paste") }
        // The label reads the direction from the drawn state, so it shows the new direction only
        // after the view model republishes.
        OutlinedButton(onClick = remember(viewModel) { CycleDirectionAction(viewModel) }) { Text("Direction: ${lane.direction}") }
    }
}
