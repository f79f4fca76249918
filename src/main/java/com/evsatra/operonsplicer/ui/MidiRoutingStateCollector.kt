/*
 * Turns each MIDI routing update into UI state. It looks up the selected device by id and detects
 * its profile. It then writes the routing, both profiles and the availability message in a single
 * state copy.
 */
package com.evsatra.operonsplicer.ui

import com.evsatra.operonsplicer.midi.MidiDeviceProfile
import com.evsatra.operonsplicer.midi.MidiDeviceProfileDetector
import com.evsatra.operonsplicer.midi.MidiRoutingState

import kotlinx.coroutines.flow.FlowCollector

internal class MidiRoutingStateCollector(
    private val model: OperonSplicerViewModel,
) : FlowCollector<MidiRoutingState> {
    override suspend fun emit(midi: MidiRoutingState) {
        val current = model._uiState.value
        val selectedDevice = midi.devices.firstOrNull { it.id == midi.selectedDeviceId }
        // A missing selection, an id with no matching device, or a device the detector does not
        // recognize all fall back to Generic.
        val profile = selectedDevice?.let { device ->
            MidiDeviceProfileDetector.detect(device.name, device.manufacturer) ?: MidiDeviceProfile.Generic
        } ?: MidiDeviceProfile.Generic
        model._uiState.value = current.copy(
            midi = midi,
            midiDeviceProfile = profile,
            deviceUiProfile = profile.toDeviceUiProfile(),
            midiLastEvent = model.midiAvailabilityMessage(midi, current.midiLastEvent),
        )
    }
}
