/*
 * Edits the sound of the selected lane. It shows the engine and waveform, steps through the
 * recipes for the lane's role, and opens two dialogs. The recipe position and the two dialog flags
 * are local Compose state. Only the chosen recipe goes to the view model, which owns the lane
 * itself. The file also defines EngineType.label, which splits an enum name into words for
 * display.
 */
package com.evsatra.operonsplicer.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.evsatra.operonsplicer.presets.SoundRecipeLibrary
import com.evsatra.operonsplicer.sequencer.EngineType

/** "FMSynthLite" reads "FM Synth Lite". */
internal fun EngineType.label(): String = name.replace(Regex("(?<=[a-z])(?=[A-Z])|(?<=[A-Z])(?=[A-Z][a-z])"), " ")

/** The selected lane's sound: engine and waveform, recipes of its role, the instrument tools and sampling. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun SoundPanel(state: OperonSplicerUiState, viewModel: OperonSplicerViewModel) {
    LaneChips(state, viewModel)
    // If no lane matches the selected id, only the lane chips are drawn.
    val lane = state.variant.lanes.firstOrNull { it.id == state.selectedLaneId } ?: return
    var toolsOpen by remember { mutableStateOf(false) }
    var samplingOpen by remember { mutableStateOf(false) }
    // The recipe list is fetched again only when the lane's role changes.
    val recipes = remember(lane.role) { SoundRecipeLibrary.recipesFor(lane.role) }
    // -1 means no recipe has been picked yet. Keying remember on lane.id resets it to -1 whenever
    // another lane is selected.
    var recipeIndex by remember(lane.id) { mutableIntStateOf(-1) }
    Text("${lane.engineType.label()} · ${lane.waveform}", color = operonPalette.text, modifier = Modifier.testTag("lane_sound"))
    // getOrNull turns -1 into null, so before any pick this shows the count, e.g. "4 <role>
    // recipes".
    Text(
        recipes.getOrNull(recipeIndex)?.let { "Recipe: ${it.name}" } ?: "${recipes.size} ${lane.role} recipes",
        color = operonPalette.mutedText,
        modifier = Modifier.testTag("recipe"),
    )
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // mod keeps the index inside 0 until size and wraps it. From -1, Next gives 0 and Previous
        // gives size-1; with 5 recipes, index 4 plus 1 wraps to 0. The buttons are disabled when
        // there are no recipes, which also keeps mod from dividing by zero, and when the lane is
        // locked.
        listOf("Previous recipe" to -1, "Next recipe" to 1).forEach { (label, direction) ->
            OutlinedButton(
                onClick = {
                    recipeIndex = (recipeIndex + direction).mod(recipes.size)
                    viewModel.applySoundRecipe(recipes[recipeIndex])
                },
                enabled = recipes.isNotEmpty() && !lane.locked,
            ) { Text(label) }
        }
    }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Button(onClick = { toolsOpen = true }) { Text("Instrument tools") }
        Button(onClick = { samplingOpen = true }) { Text("Sampling") }
    }
    // Each dialog is shown while its flag is true and gets a close callback that clears that flag.
    if (toolsOpen) InstrumentToolsDialog(state, viewModel, lane.engineType.label()) { toolsOpen = false }
    if (samplingOpen) SamplingExportDialog(state, viewModel) { samplingOpen = false }
}
