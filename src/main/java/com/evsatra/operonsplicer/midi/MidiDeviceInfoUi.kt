/*
 * Describes one input port of a MIDI device, as listed for selection.
 */
package com.evsatra.operonsplicer.midi

data class MidiDeviceInfoUi(
    val id: Int,
    val name: String,
    val manufacturer: String,
    val inputPortNumber: Int,
)
