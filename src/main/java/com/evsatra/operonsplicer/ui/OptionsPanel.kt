/*
 * Reads every preference from the passed UI state and sends each change back through the view
 * model, so the panel keeps no state of its own. The chips, the volume text and the slider
 * position change only when the view model publishes a new state.
 */
package com.evsatra.operonsplicer.ui

import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

/** Screen, background and volume preferences, and the two resets. */
@Composable
internal fun OptionsPanel(state: OperonSplicerUiState, viewModel: OperonSplicerViewModel) {
    // remember(viewModel) builds each click handler once per view model, so recomposition hands
    // the chip the same instance instead of a new one.
    OnOffChip("Keep screen awake while playing", state.keepScreenAwakeWhilePlaying, remember(viewModel) { ToggleKeepScreenAwakeWhilePlayingAction(viewModel) })
    OnOffChip("Continue playing in background", state.continuePlayingInBackground, remember(viewModel) { ToggleContinuePlayingInBackgroundAction(viewModel) })
    // Master volume is held as a fraction, so 0.75 reads 75%; toInt truncates, so 0.999 shows 99%.
    Text("Master volume ${(state.variant.masterVolume * 100).toInt()}%", color = operonPalette.text)
    // The Slider's default range is 0 to 1, which matches the percent text. Its position follows
    // state, so it moves only after setMasterVolume leads to a new state.
    Slider(
        value = state.variant.masterVolume,
        onValueChange = viewModel::setMasterVolume,
        modifier = Modifier.semantics { contentDescription = "Master volume" },
    )
    OutlinedButton(onClick = remember(viewModel) { ResetToDefaultAction(viewModel) }) { Text("Reset to default") }
    OutlinedButton(onClick = remember(viewModel) { ResetAppStateAction(viewModel) }) { Text("Reset app state") }
}
