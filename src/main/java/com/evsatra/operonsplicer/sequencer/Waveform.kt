/*
 * Enumerates five waveform shapes as a serializable enum.
 */
package com.evsatra.operonsplicer.sequencer

import kotlinx.serialization.Serializable

@Serializable
enum class Waveform {
    Sine,
    Saw,
    Square,
    Triangle,
    Noise
}
