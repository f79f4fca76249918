/*
 * Holds the audio engine's reported state, defaulting to stopped at 48000 Hz.
 */
package com.evsatra.operonsplicer.audio

data class AudioStatus(
    val isRunning: Boolean = false,
    val sampleRate: Int = 48000,
    val bufferSizeFrames: Int = 256,
    val backendName: String = "AudioTrack",
    val message: String = "Stopped"
)
