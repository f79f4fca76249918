/*
 * Lists the presets from state in two groups, user-saved first and built-in after. Each row offers
 * load and favorite, plus delete where the entry allows it. Favorites are matched by variant name,
 * while the "current" marker compares entry ids, so the two can disagree about which row they
 * point at.
 */
package com.evsatra.operonsplicer.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.evsatra.operonsplicer.presets.VariantPresetEntry

/** Stabilize, then the user-saved presets apart from the built-in ones: load, favorite, delete. */
@Composable
internal fun PresetsPanel(state: OperonSplicerUiState, viewModel: OperonSplicerViewModel) {
    // The handler is remembered per view model, like the other action objects.
    Button(onClick = remember(viewModel) { StabilizeAction(viewModel) }) { Text("Stabilize") }
    // partition keeps the original order inside each group. An empty group still gets its heading,
    // showing a count of 0.
    val (saved, builtIn) = state.presets.partition { it.isUserSaved }
    Text("Saved (${saved.size})", fontWeight = FontWeight.Bold, color = operonPalette.text)
    saved.forEach { PresetRow(it, state, viewModel) }
    Text("Built-in (${builtIn.size})", fontWeight = FontWeight.Bold, color = operonPalette.text)
    builtIn.forEach { PresetRow(it, state, viewModel) }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun PresetRow(entry: VariantPresetEntry, state: OperonSplicerUiState, viewModel: OperonSplicerViewModel) {
    val name = entry.state.metadata.variantName
    // Favorite status is looked up by name, so two presets with the same variant name share one
    // star.
    val favorite = name in state.favoritePresetNames
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        TextButton(onClick = { viewModel.loadPreset(entry) }) {
            // Adds "(current)" only to the entry whose id equals currentSavedVariantId.
            Text(if (entry.id == state.currentSavedVariantId) "$name (current)" else name)
        }
        FilterChip(selected = favorite, onClick = { viewModel.toggleFavoritePreset(name) }, label = { Text(if (favorite) "★ $name" else "☆ $name") })
        // The delete button is drawn only for entries whose canDelete is true.
        if (entry.canDelete) OutlinedButton(onClick = { viewModel.deletePreset(entry) }) { Text("Delete $name") }
    }
}
