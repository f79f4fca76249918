/*
 * Snapshot of the known devices, the selected device id and a status message. The defaults
 * describe no connection.
 */
package com.evsatra.operonsplicer.midi

data class MidiRoutingState(
    val devices: List<MidiDeviceInfoUi> = emptyList(),
    val selectedDeviceId: Int? = null,
    val status: String = "No MIDI device connected"
)
