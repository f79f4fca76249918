/*
 * Shows the MIDI output state and forwards every choice to the view model. It offers a chip per
 * reported device, a refresh button, a chip per MidiOutputMode, two default switches, a test note,
 * panic, and a sent counter. The selected device and mode are read back from state, so the chips
 * show what the view model accepted rather than the last tap.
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
import com.evsatra.operonsplicer.midi.Ep133PadNoteMap
import com.evsatra.operonsplicer.midi.MidiOutputMode

/** MIDI out: status and devices, output mode, auto EP-133 mode, clock, test note and panic. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun RoutingPanel(state: OperonSplicerUiState, viewModel: OperonSplicerViewModel) {
    // The status text comes straight from state and is tagged for tests.
    Text("MIDI: ${state.midi.status}", color = operonPalette.text, modifier = Modifier.testTag("midi_status"))
    // A device chip is selected when its id equals selectedDeviceId. When the list is empty no
    // chips are drawn, and only Refresh is left to ask again.
    state.midi.devices.forEach { device ->
        FilterChip(
            selected = device.id == state.midi.selectedDeviceId,
            onClick = { viewModel.selectMidiOutput(device) },
            label = { Text("${device.name} (${device.manufacturer})") },
        )
    }
    OutlinedButton(onClick = viewModel::refreshMidi) { Text("Refresh devices") }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        MidiOutputMode.entries.forEach { mode ->
            FilterChip(selected = state.midiOutputMode == mode, onClick = { viewModel.setMidiOutputMode(mode) }, label = { Text(mode.name) })
        }
    }
    // The per-lane note ranges are drawn only in pad-group mode. Each lane id is passed to
    // Ep133PadNoteMap.rangeLabel, and the entries are joined with two spaces.
    if (state.midiOutputMode == MidiOutputMode.Ep133PadGroups) {
        Text(state.variant.lanes.joinToString("  ") { "${it.id} ${Ep133PadNoteMap.rangeLabel(it.id)}" }, color = operonPalette.mutedText)
    }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Both switches show flags from state and use handlers remembered per view model.
        OnOffChip("Auto EP-133", state.autoEp133Mode, remember(viewModel) { ToggleAutoEp133ModeAction(viewModel) })
        OnOffChip("MIDI clock", state.midiClockDefaultOn, remember(viewModel) { ToggleMidiClockDefaultAction(viewModel) })
    }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Button(onClick = remember(viewModel) { SendMidiTestNoteAction(viewModel) }) { Text("Send test note") }
        OutlinedButton(onClick = viewModel::panic) { Text("Panic") }
    }
    // The counter and the last-event text both come from state, tagged midi_sent for tests.
    Text("Sent ${state.midiSentCount} · ${state.midiLastEvent}", color = operonPalette.mutedText, modifier = Modifier.testTag("midi_sent"))
}
