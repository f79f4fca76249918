/*
 * Draws the FX and modulation panels. Both are driven by OperonSplicerUiState and write back only
 * through the view model. FxPanel switches on state.fxTab: Send edits the selected lane's send
 * level, Master steps through the palette library while remembering its own position, and Mod
 * shows depths with a recombine button. ModPanel builds a new mapping from the source, destination
 * and amount held in the UI state, then lists the variant's mappings. ModulationDepths is shared
 * by both panels.
 */
package com.evsatra.operonsplicer.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.evsatra.operonsplicer.modulation.ModDestination
import com.evsatra.operonsplicer.modulation.ModSource
import com.evsatra.operonsplicer.presets.FxPaletteLibrary

/** Send FX per lane, master FX palettes and the modulation recombine, by tab. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FxPanel(state: OperonSplicerUiState, viewModel: OperonSplicerViewModel) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // The chip order follows the order of FxTab.entries.
        FxTab.entries.forEach { tab ->
            FilterChip(selected = state.fxTab == tab, onClick = { viewModel.setFxTab(tab) }, label = { Text(tab.label) })
        }
    }
    when (state.fxTab) {
        FxTab.Send -> {
            LaneChips(state, viewModel)
            // With no lane matching the selected id, return leaves the whole composable, so
            // neither the slider nor the send summary is drawn.
            val lane = state.variant.lanes.firstOrNull { it.id == state.selectedLaneId } ?: return
            // toInt truncates, so a send of 0.456 shows as 45%.
            Text("Send ${lane.id}  ${(lane.fxSend * 100).toInt()}%", color = operonPalette.text)
            Slider(
                value = lane.fxSend,
                onValueChange = { value -> viewModel.updateSelectedLane { it.copy(fxSend = value) } },
                enabled = !lane.locked,
                modifier = Modifier.semantics { contentDescription = "Lane send" },
            )
            Text(state.variant.lanes.joinToString("  ") { "${it.id} ${(it.fxSend * 100).toInt()}%" }, color = operonPalette.mutedText, modifier = Modifier.testTag("sends"))
        }
        FxTab.Master -> {
            val palettes = remember { FxPaletteLibrary.all() }
            // remember without a key computes this once per composition. The index starts at the
            // palette whose fx equals the variant's, or at -1 when none match.
            var index by remember { mutableIntStateOf(palettes.indexOfFirst { it.fx == state.variant.fx }) }
            // Index -1 has no palette, so the current settings are labelled Custom FX.
            Text(palettes.getOrNull(index)?.name ?: "Custom FX", color = operonPalette.text, modifier = Modifier.testTag("palette"))
            Text("Memory mode: ${state.variant.fx.mode}", color = operonPalette.mutedText, modifier = Modifier.testTag("memory_mode"))
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // mod keeps the index in range in both directions. From -1, Next gives 0 and
                // Previous gives size - 2. From the last palette, Next wraps to 0.
                listOf("Previous palette" to -1, "Next palette" to 1).forEach { (label, step) ->
                    OutlinedButton(onClick = {
                        index = (index + step).mod(palettes.size)
                        viewModel.applyFxPalette(palettes[index])
                    }) { Text(label) }
                }
            }
        }
        FxTab.Mod -> {
            ModulationDepths(state)
            // Shares the depth readout with ModPanel; only the recombine button differs.
            Button(onClick = remember(viewModel) { ModFxRecombineModulationAction(viewModel) }) { Text("Recombine modulation") }
        }
    }
}

@Composable
private fun ModulationDepths(state: OperonSplicerUiState) {
    val mod = state.variant.modulation
    Text(
        "LFO1 %.2f · LFO2 %.2f · Random %.2f".format(mod.lfo1Depth, mod.lfo2Depth, mod.randomDepth),
        color = operonPalette.text,
        modifier = Modifier.testTag("mod_depths"),
    )
}

/** Modulation: source, destination and amount, the mappings, and the modulation recombine. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ModPanel(state: OperonSplicerUiState, viewModel: OperonSplicerViewModel) {
    ModulationDepths(state)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Source and destination step through their enum entries and wrap from the last entry back
        // to the first.
        OutlinedButton(onClick = { viewModel.setModSource(ModSource.entries[(state.modSource.ordinal + 1) % ModSource.entries.size]) }) {
            Text("Source: ${state.modSource}")
        }
        OutlinedButton(onClick = { viewModel.setModDestination(ModDestination.entries[(state.modDestination.ordinal + 1) % ModDestination.entries.size]) }) {
            Text("Destination: ${state.modDestination}")
        }
    }
    Text("Amount %.2f".format(state.modAmount), color = operonPalette.text)
    Slider(
        value = state.modAmount,
        onValueChange = remember(viewModel) { SetModAmountAction(viewModel) },
        valueRange = -1f..1f,
        modifier = Modifier.semantics { contentDescription = "Mod amount" },
    )
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // The mapping is built from the modSource, modDestination and modAmount shown above.
        Button(onClick = remember(viewModel) { AddModMappingAction(viewModel) }) { Text("Add mapping") }
        Button(onClick = remember(viewModel) { ModScreenRecombineModulationAction(viewModel) }) { Text("Recombine modulation") }
    }
    Text("${state.variant.modulation.mappings.size} mappings", color = operonPalette.text, modifier = Modifier.testTag("mapping_count"))
    // A mapping with a laneId shows it in parentheses; one without shows nothing extra. Example:
    // LFO1 to a lane target on lane A at 0.25 reads with " (A)" before the amount.
    state.variant.modulation.mappings.forEach { mapping ->
        Text(
            "${mapping.source} → ${mapping.destination}${mapping.laneId?.let { " ($it)" } ?: ""}  %.2f".format(mapping.amount),
            color = operonPalette.mutedText,
        )
    }
}
