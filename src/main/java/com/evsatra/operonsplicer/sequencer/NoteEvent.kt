/*
 * Holds one note placed at a sequencer step as an immutable value that kotlinx.serialization can
 * encode and decode.
 */
package com.evsatra.operonsplicer.sequencer

import kotlinx.serialization.Serializable

/**
 * Only laneId through stepIndex are required; omitted fields default to ratchetCount 1 with
 * internalAudio and midiOut both true.
 */
@Serializable
data class NoteEvent(
    val laneId: String,
    val midiChannel: Int,
    val note: Int,
    val velocity: Int,
    val gateSteps: Float,
    val stepIndex: Int,
    val ratchetCount: Int = 1,
    val internalAudio: Boolean = true,
    val midiOut: Boolean = true,
)
