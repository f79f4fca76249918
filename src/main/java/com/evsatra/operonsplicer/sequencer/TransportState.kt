/*
 * Holds the sequencer's transport and clock settings as an immutable, serializable value that is
 * changed through copy, with sanitized bounding the adjustable numeric fields.
 */
package com.evsatra.operonsplicer.sequencer

import com.evsatra.operonsplicer.util.clamped
import kotlinx.serialization.Serializable

@Serializable
data class TransportState(
    val isPlaying: Boolean = false,
    val bpm: Float = 120f,
    val swing: Float = 0f,
    val sampleRate: Int = 48_000,
    val stepResolution: Int = 16,
    val currentStep: Int = 0,
    val clockSource: ClockSource = ClockSource.INTERNAL,
    val sendMidiClock: Boolean = false,
    val receiveMidiClock: Boolean = false,
    val globalTranspose: Int = 0,
    val currentChordIndex: Int = 0,
) {
    /**
     * Only bpm, swing, stepResolution and globalTranspose pass through clamped; sampleRate,
     * currentStep, currentChordIndex and the clock flags are copied unchanged.
     */
    fun sanitized(): TransportState = copy(
        bpm = bpm.clamped(40f, 240f),
        swing = swing.clamped(0f, 0.65f),
        stepResolution = stepResolution.clamped(4, 32),
        globalTranspose = globalTranspose.clamped(-24, 24),
    )
}
