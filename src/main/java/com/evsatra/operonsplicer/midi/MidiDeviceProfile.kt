/*
 * Known MIDI device kinds, each with a display name.
 */
package com.evsatra.operonsplicer.midi

enum class MidiDeviceProfile(
    val displayName: String,
) {
    Generic("Generic MIDI"),
    Ep133("EP-133 K.O. II"),
}
