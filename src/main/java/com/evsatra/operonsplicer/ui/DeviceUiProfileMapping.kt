/*
 * Maps each MIDI device profile to the matching UI profile the screen uses.
 */
package com.evsatra.operonsplicer.ui

import com.evsatra.operonsplicer.midi.MidiDeviceProfile

internal fun MidiDeviceProfile.toDeviceUiProfile(): DeviceUiProfile =
    when (this) {
        MidiDeviceProfile.Generic -> DeviceUiProfile.Operon
        MidiDeviceProfile.Ep133 -> DeviceUiProfile.Ep133KoIi
    }
