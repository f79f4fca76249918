/*
 * Classifies a device by searching its name and manufacturer, joined, lowercased and stripped to
 * letters and digits, for fixed substrings; punctuation and spaces in either are ignored, and
 * anything unmatched is Generic.
 */
package com.evsatra.operonsplicer.midi

object MidiDeviceProfileDetector {
    fun detect(name: String, manufacturer: String): MidiDeviceProfile {
        val searchable = "$name $manufacturer"
            .lowercase()
            .filter { it.isLetterOrDigit() }
        return when {
            searchable.contains("ep133") -> MidiDeviceProfile.Ep133
            searchable.contains("ko2") -> MidiDeviceProfile.Ep133
            searchable.contains("koii") -> MidiDeviceProfile.Ep133
            searchable.contains("teenageengineeringep") -> MidiDeviceProfile.Ep133
            searchable.contains("teenageengineeringko") -> MidiDeviceProfile.Ep133
            else -> MidiDeviceProfile.Generic
        }
    }
}
