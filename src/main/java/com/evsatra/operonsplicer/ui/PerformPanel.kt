/*
 * Draws the breeding screen for the whole variant. It shows the name with drift and mutation, the
 * lane chips and a summary line per lane. It also offers lock toggling for the selected lane, one
 * button per TransformKind, recombination by a locally chosen domain, undo and the stay-related
 * switch. The file also defines helpers that other panels reuse: the step text, the lane chips and
 * the on/off chip. The recombine domain is the only state kept here rather than in the view model.
 * It survives recomposition but goes back to All when the panel leaves the composition.
 */
package com.evsatra.operonsplicer.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.evsatra.operonsplicer.recombine.RecombineDomain
import com.evsatra.operonsplicer.recombine.TransformKind
import com.evsatra.operonsplicer.sequencer.Pattern

/** Active steps as x, silent ones as dots. */
internal fun Pattern.stepsText(): String = steps.joinToString("") { if (it.active) "x" else "." }

/** One chip per lane, by id and name; the selected lane is the one the panels edit. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun LaneChips(state: OperonSplicerUiState, viewModel: OperonSplicerViewModel) {
    // Clicking a chip only asks to select its lane. The chip drawn as selected follows
    // state.selectedLaneId, so every panel that calls this shows the same selection.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        state.variant.lanes.forEach { lane ->
            FilterChip(
                selected = lane.id == state.selectedLaneId,
                onClick = { viewModel.selectLane(lane.id) },
                label = { Text("${lane.id} ${lane.name}") },
            )
        }
    }
}

/** A setting that is on or off, its state in its label: "Chord lock: on". */
@Composable
internal fun OnOffChip(label: String, on: Boolean, onClick: () -> Unit) {
    // Both the chip's selected look and its label text follow the flag, e.g. "Stay related: off".
    FilterChip(selected = on, onClick = onClick, label = { Text("$label: ${if (on) "on" else "off"}") })
}

/** Breeding: lane choice and locks, the five transforms, recombine by domain, undo and stay related. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun PerformPanel(state: OperonSplicerUiState, viewModel: OperonSplicerViewModel) {
    val metadata = state.variant.metadata
    // Starts at All each time the panel enters the composition; the view model never sees it until
    // Recombine is pressed.
    var domain by remember { mutableStateOf(RecombineDomain.All) }
    Text(metadata.variantName, color = operonPalette.text, modifier = Modifier.testTag("variant_name"))
    // Two decimals, so a drift of 0.256 shows as 0.26.
    Text("Drift %.2f · Mutation %.2f".format(metadata.drift, metadata.mutation), color = operonPalette.mutedText)
    LaneChips(state, viewModel)
    // Every lane is listed, not just the selected one. Locked lanes use the secondary colour, and
    // each line is tagged lane_<id> for tests.
    state.variant.lanes.forEach { lane ->
        Text(
            "${lane.id} ${lane.name} · ${lane.role} · ${lane.engineType}${if (lane.locked) " · locked" else ""}\n${lane.pattern.stepsText()}",
            color = if (lane.locked) operonPalette.scheme.secondary else operonPalette.text,
            modifier = Modifier.testTag("lane_${lane.id}"),
        )
    }
    // The lock button appears only when the selected id matches a lane, and it acts on that lane's
    // id.
    val selected = state.variant.lanes.firstOrNull { it.id == state.selectedLaneId }
    if (selected != null) {
        OutlinedButton(onClick = { viewModel.toggleLaneLock(selected.id) }) {
            Text(if (selected.locked) "Unlock ${selected.id}" else "Lock ${selected.id}")
        }
    }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // One button per TransformKind in declaration order, labelled with the enum name, so
        // adding an entry adds a button.
        TransformKind.entries.forEach { kind ->
            Button(onClick = { viewModel.transform(kind) }) { Text(kind.name) }
        }
    }
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Cycles through the RecombineDomain entries and wraps around. With n entries, ordinal n-1
        // becomes (n-1+1) % n = 0.
        OutlinedButton(onClick = { domain = RecombineDomain.entries[(domain.ordinal + 1) % RecombineDomain.entries.size] }) {
            Text("Domain: ${domain.name}")
        }
        Button(onClick = { viewModel.recombine(domain) }) { Text("Recombine ${domain.name}") }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Enabled only while state reports something to undo.
        OutlinedButton(onClick = viewModel::undoTransform, enabled = state.canUndoTransform) { Text("Undo") }
        OnOffChip("Stay related", metadata.stayRelated, remember(viewModel) { ToggleStayRelatedAction(viewModel) })
    }
}
