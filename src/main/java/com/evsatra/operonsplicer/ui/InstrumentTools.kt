/*
 * Two Compose dialogs that collect user choices and send them to the view model.
 * InstrumentToolsDialog has two tabs. One edits the selected lane's timbre and velocity expression
 * and saves a named, tagged snapshot of it. The other lists saved sounds, filters them, and marks
 * them as favorites, loads them or deletes them. SamplingExportDialog turns a beat count and three
 * two-way choices into a ClipExportOptions for saveBeatClip. Each dialog keeps its own choices in
 * remembered state, and every lasting change goes through the view model, with buttons gated by
 * flags on the UI state.
 */
package com.evsatra.operonsplicer.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.evsatra.operonsplicer.audio.ClipExportLength
import com.evsatra.operonsplicer.audio.ClipExportOptions
import com.evsatra.operonsplicer.audio.ClipExportProcessing
import com.evsatra.operonsplicer.audio.ClipExportTarget
import com.evsatra.operonsplicer.audio.SUPPORTED_CLIP_BEATS
import com.evsatra.operonsplicer.presets.LaneSoundEntry
import com.evsatra.operonsplicer.sequencer.EngineType

@Composable
fun InstrumentToolsDialog(
    state: OperonSplicerUiState,
    viewModel: OperonSplicerViewModel,
    engineLabel: String,
    onClose: () -> Unit,
) {
    // Falls back to the first lane when no lane matches the selected id; first() throws when the
    // variant has no lanes, so at least one lane is required.
    val lane = state.variant.lanes.firstOrNull { it.id == state.selectedLaneId }
        ?: state.variant.lanes.first()
    // These flags and filters have no remember keys, so they keep their values when the selected
    // lane changes while the dialog stays open.
    var savedTab by remember { mutableStateOf(false) }
    // Keyed on lane id and engine type, so the default name resets only when either changes; for
    // example, engine label "FM" with 3 saved sounds gives "FM 4". Saving does not change the
    // keys, so the text stays as typed after a save.
    var name by remember(lane.id, lane.engineType) {
        mutableStateOf("$engineLabel ${state.savedSounds.size + 1}")
    }
    var tags by remember { mutableStateOf(setOf<String>()) }
    var searchQuery by remember { mutableStateOf("") }
    var favoritesOnly by remember { mutableStateOf(false) }
    var deleteCandidate by remember { mutableStateOf<LaneSoundEntry?>(null) }

    // Gates Save, Favorite and Delete while a sound operation runs; Load is gated only on the lane
    // lock.
    val enabled = !state.soundOperationInProgress
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = onClose) { Text("Done") } },
        title = { Text("${lane.name} / $engineLabel", style = MaterialTheme.typography.titleLarge) },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 440.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Tab switch: editing the current lane sound vs. browsing saved sounds.
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    FilterChip(
                        selected = !savedTab,
                        onClick = { savedTab = false },
                        label = { Text("Sound") },
                        modifier = Modifier.weight(1f),
                    )
                    FilterChip(
                        selected = savedTab,
                        onClick = { savedTab = true },
                        label = { Text("Saved") },
                        modifier = Modifier.weight(1f),
                    )
                }
                if (!savedTab) {
                    // Sliders are disabled on a locked lane; each change replaces the selected
                    // lane with a copy holding the new value.
                    ToolSlider(engineTimbreLabel(lane.engineType), lane.timbre, !lane.locked) { value ->
                        viewModel.updateSelectedLane { it.copy(timbre = value) }
                    }
                    ToolSlider("Velocity expression", lane.velocityExpression, !lane.locked) { value ->
                        viewModel.updateSelectedLane { it.copy(velocityExpression = value) }
                    }
                    HorizontalDivider()
                    OutlinedTextField(
                        value = name,
                        onValueChange = { name = it.take(LaneSoundEntry.MAX_NAME_LENGTH) },
                        label = { Text("Snapshot name") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth().testTag("lane_sound_name"),
                    )
                    // Lays the suggested tags out two per row; with an odd count the last row
                    // holds one chip.
                    LaneSoundEntry.suggestedTags.chunked(2).forEach { row ->
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            row.forEach { tag ->
                                FilterChip(
                                    selected = tag in tags,
                                    onClick = { tags = if (tag in tags) tags - tag else tags + tag },
                                    label = { Text(tag) },
                                    modifier = Modifier.weight(1f),
                                )
                            }
                            // Fills the empty half of a one-chip row so that the chip keeps the
                            // same width as the chips in the full rows.
                            if (row.size == 1) Spacer(Modifier.weight(1f))
                        }
                    }
                    Button(
                        onClick = { viewModel.saveLaneSound(name.trim(), tags) },
                        enabled = enabled && name.isNotBlank(),
                        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("save_lane_sound"),
                    ) { Text("Save") }
                } else {
                OutlinedTextField(
                    value = searchQuery,
                    onValueChange = { searchQuery = it },
                    label = { Text("Search by name or tag") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                FilterChip(
                    selected = favoritesOnly,
                    onClick = { favoritesOnly = !favoritesOnly },
                    label = { Text("Favorites") },
                )
                // Applies the favorites filter first, then a case-insensitive match on the name or
                // any tag; an empty query matches every entry because contains("") is true. For
                // example, "bra" matches the name "Brass 2" or the tag "brass".
                val visible = state.savedSounds
                    .filter { !favoritesOnly || it.favorite }
                    .filter {
                        it.name.contains(searchQuery, true) ||
                            it.tags.any { tag -> tag.contains(searchQuery, true) }
                    }
                if (visible.isEmpty()) Text("No saved sounds", style = MaterialTheme.typography.bodyMedium)
                visible.forEach { entry ->
                    HorizontalDivider()
                    Text(entry.name, fontWeight = FontWeight.Bold)
                    if (entry.tags.isNotEmpty()) {
                        Text(entry.tags.joinToString(" / "), style = MaterialTheme.typography.bodySmall)
                    }
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        TextButton(
                            onClick = { viewModel.toggleLaneSoundFavorite(entry.id) },
                            enabled = enabled,
                            modifier = Modifier.weight(1f),
                        ) { Text(if (entry.favorite) "Unstar" else "Favorite") }
                        // Load depends only on the lock, not on soundOperationInProgress, so it
                        // stays usable during a save or delete.
                        TextButton(
                            onClick = { viewModel.loadLaneSound(entry.id) },
                            enabled = !lane.locked,
                            modifier = Modifier.weight(1f),
                        ) { Text("Load") }
                        TextButton(
                            onClick = { deleteCandidate = entry },
                            enabled = enabled,
                            modifier = Modifier.weight(1f),
                        ) { Text("Delete") }
                    }
                }
                }
                // Sits outside the tab branch, so the lock notice and the bank message show on
                // both tabs.
                if (lane.locked) Text("${lane.name} is locked", color = MaterialTheme.colorScheme.error)
                state.soundBankMessage?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
            }
        },
        containerColor = MaterialTheme.colorScheme.surface,
    )

    // Composed only while a candidate is set. Confirming deletes by id and then clears the
    // candidate, while dismissing or Cancel only clears it.
    deleteCandidate?.let { entry ->
        AlertDialog(
            onDismissRequest = { deleteCandidate = null },
            confirmButton = {
                TextButton({ viewModel.deleteLaneSound(entry.id); deleteCandidate = null }) { Text("Delete") }
            },
            dismissButton = { TextButton({ deleteCandidate = null }) { Text("Cancel") } },
            title = { Text("Delete saved sound?") },
            text = {
                Text("${entry.name}${if (entry.favorite) " is a favorite." else "."} The currently playing sound will stay active.")
            },
        )
    }
}

/**
 * Labeled slider for a fraction; Slider's default range is 0 to 1, and the label shows it as a
 * truncated percent, so 0.456 reads "45%". The same label is set as the content description for
 * accessibility services.
 */
@Composable
private fun ToolSlider(label: String, value: Float, enabled: Boolean, onChange: (Float) -> Unit) {
    Column {
        Text("$label  ${(value * 100f).toInt()}%", fontWeight = FontWeight.Bold)
        Slider(
            value = value,
            onValueChange = onChange,
            enabled = enabled,
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).semantics { contentDescription = label },
        )
    }
}

/**
 * Picks the timbre slider's label from the lane's engine. Some pairs of engines share a label, and
 * any engine not listed gets "Tone character".
 */
private fun engineTimbreLabel(engine: EngineType): String = when (engine) {
    EngineType.KarplusPluck -> "Pluck color"
    EngineType.WaveguideBrass -> "Breath / bore"
    EngineType.ScannedWavetable -> "Deformation"
    EngineType.ParticleResonator -> "Particle density"
    EngineType.FMSynthLite -> "FM depth"
    EngineType.BowedString -> "Bow pressure"
    EngineType.VosimVoice, EngineType.FormantPad -> "Vowel character"
    EngineType.ResonantBell, EngineType.ModalMembrane -> "Material"
    EngineType.CombResonator -> "Resonant body"
    EngineType.VectorMorph -> "Morph depth"
    else -> "Tone character"
}

@Composable
fun SamplingExportDialog(
    state: OperonSplicerUiState,
    viewModel: OperonSplicerViewModel,
    onClose: () -> Unit,
) {
    // Local choices start at 8 beats, mix, processed and exact loop, and reset each time the
    // dialog leaves composition.
    var selectedBeats by remember { mutableIntStateOf(8) }
    var laneStems by remember { mutableStateOf(false) }
    var dryLayer by remember { mutableStateOf(false) }
    var tailIncluded by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            TextButton(
                onClick = {
                    viewModel.saveBeatClip(
                        selectedBeats,
                        ClipExportOptions(
                            length = if (tailIncluded) {
                                ClipExportLength.IncludeTail
                            } else {
                                ClipExportLength.ExactLoop
                            },
                            processing = if (dryLayer) {
                                ClipExportProcessing.Dry
                            } else {
                                ClipExportProcessing.Processed
                            },
                            target = if (laneStems) {
                                ClipExportTarget.LaneStems
                            } else {
                                ClipExportTarget.Mix
                            },
                        ),
                    )
                },
                enabled = !state.clipExportInProgress,
                modifier = Modifier.testTag("sampling_export_wav"),
            ) { Text("Render WAV") }
        },
        dismissButton = { TextButton(onClick = onClose) { Text("Done") } },
        title = { Text("Sampling") },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 440.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text("Beats", fontWeight = FontWeight.Bold)
                // Three beat chips per row; each chip has weight 1, so a shorter last row
                // stretches its chips across the full width.
                SUPPORTED_CLIP_BEATS.chunked(3).forEach { row ->
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        row.forEach { beats ->
                            FilterChip(
                                selected = selectedBeats == beats,
                                onClick = { selectedBeats = beats },
                                label = { Text(beats.toString()) },
                                modifier = Modifier.weight(1f),
                            )
                        }
                    }
                }
                // Each row is a binary choice: false selects the left label and true selects the
                // alternative.
                ExportChoice("Mix", "Four lane stems", laneStems) { laneStems = it }
                ExportChoice("Processed", "Dry", dryLayer) { dryLayer = it }
                ExportChoice("Exact loop", "+8s tail", tailIncluded) { tailIncluded = it }
                // state.message is always shown under the progress note, so the latest render
                // result stays visible.
                if (state.clipExportInProgress) Text("Rendering WAV audio")
                Text(
                    state.message,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        },
    )
}

/**
 * Two chips that show one Boolean as a pair of labels, so exactly one of them is always selected.
 * Clicking passes false for the left chip or true for the right one, and the caller stores the
 * value.
 */
@Composable
private fun ExportChoice(
    label: String,
    alternativeLabel: String,
    selectAlternative: Boolean,
    onSelect: (Boolean) -> Unit,
) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        FilterChip(
            selected = !selectAlternative,
            onClick = { onSelect(false) },
            label = { Text(label) },
            modifier = Modifier.weight(1f),
        )
        FilterChip(
            selected = selectAlternative,
            onClick = { onSelect(true) },
            label = { Text(alternativeLabel) },
            modifier = Modifier.weight(1f),
        )
    }
}
