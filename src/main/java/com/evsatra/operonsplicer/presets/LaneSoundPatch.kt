/*
 * Holds a lane's sound settings as a serializable patch that can be captured from a Lane and
 * written back onto one. Both fromLane and applyTo run the values through sanitized, which rejects
 * non-finite controls and bounds each control to a fixed range.
 */
package com.evsatra.operonsplicer.presets

import com.evsatra.operonsplicer.sequencer.EngineType
import com.evsatra.operonsplicer.sequencer.Lane
import com.evsatra.operonsplicer.sequencer.Waveform
import com.evsatra.operonsplicer.util.clamped
import kotlinx.serialization.Serializable

@Serializable
data class LaneSoundPatch(
    val engineType: EngineType,
    val waveform: Waveform,
    val attack: Float,
    val decay: Float,
    val sustain: Float,
    val release: Float,
    val filterCutoff: Float,
    val timbre: Float,
    val velocityExpression: Float = 0f,
    val soundSeed: Long? = null
) {
    fun sanitized(): LaneSoundPatch {
        // A NaN or infinite control fails here with IllegalArgumentException before any clamping;
        // engineType, waveform and soundSeed are not checked.
        require(listOf(attack, decay, sustain, release, filterCutoff, timbre, velocityExpression).all { it.isFinite() }) {
            "Sound controls must be finite"
        }
        // Each control is bound to the range given beside it, so for example an attack of 5.0 is
        // stored as 2.0.
        return copy(
            attack = attack.clamped(0.001f, 2.0f),
            decay = decay.clamped(0.001f, 4.0f),
            sustain = sustain.clamped(0f, 1f),
            release = release.clamped(0.005f, 8.0f),
            filterCutoff = filterCutoff.clamped(0f, 1f),
            timbre = timbre.clamped(0f, 1f),
            velocityExpression = velocityExpression.clamped(0f, 1f)
        )
    }

    fun applyTo(lane: Lane): Lane {
        // Sanitizing again covers patches that were constructed directly or deserialized rather
        // than built by fromLane.
        val patch = sanitized()
        return lane.copy(
            engineType = patch.engineType,
            waveform = patch.waveform,
            attack = patch.attack,
            decay = patch.decay,
            sustain = patch.sustain,
            release = patch.release,
            filterCutoff = patch.filterCutoff,
            timbre = patch.timbre,
            velocityExpression = patch.velocityExpression,
            soundSeed = patch.soundSeed
        )
    }

    companion object {
        /**
         * The patch's soundSeed falls back to lane.seed when the lane has no soundSeed of its own.
         */
        fun fromLane(lane: Lane) = LaneSoundPatch(
            engineType = lane.engineType,
            waveform = lane.waveform,
            attack = lane.attack,
            decay = lane.decay,
            sustain = lane.sustain,
            release = lane.release,
            filterCutoff = lane.filterCutoff,
            timbre = lane.timbre,
            velocityExpression = lane.velocityExpression,
            soundSeed = lane.soundSeed ?: lane.seed
        ).sanitized()
    }
}
