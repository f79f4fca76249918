/*
 * Describes a complete sound setup for one sequencer lane: engine, waveform, level, pattern
 * behaviour, envelope, filter and timbre. applyTo writes these values onto an existing lane
 * through a named-argument copy, then runs sanitized() on the result. Lane fields not named in
 * that copy keep the lane's own values.
 */
package com.evsatra.operonsplicer.presets

import com.evsatra.operonsplicer.sequencer.DirectionMode
import com.evsatra.operonsplicer.sequencer.EngineType
import com.evsatra.operonsplicer.sequencer.Lane
import com.evsatra.operonsplicer.sequencer.LaneRole
import com.evsatra.operonsplicer.sequencer.Waveform

/**
 * name and role are held here but applyTo does not pass them to the lane. pan and transpose
 * default to 0, so a recipe may leave them out.
 */
data class SoundRecipe(
    val name: String,
    val role: LaneRole,
    val engineType: EngineType,
    val waveform: Waveform,
    val volume: Float,
    val pan: Float = 0f,
    val fxSend: Float,
    val octaveOffset: Int,
    val transpose: Int = 0,
    val density: Float,
    val mutation: Float,
    val probability: Float,
    val velocityMin: Int,
    val velocityMax: Int,
    val gateLength: Float,
    val ratchetProbability: Float,
    val swingAmount: Float,
    val patternLength: Int,
    val direction: DirectionMode,
    val attack: Float,
    val decay: Float,
    val sustain: Float,
    val release: Float,
    val filterCutoff: Float,
    val timbre: Float,
) {
    fun applyTo(lane: Lane): Lane {
        // sanitized() runs only after all recipe values are set, so it sees the complete
        // combination.
        return lane.copy(
            volume = volume,
            pan = pan,
            fxSend = fxSend,
            octaveOffset = octaveOffset,
            transpose = transpose,
            density = density,
            mutation = mutation,
            probability = probability,
            velocityMin = velocityMin,
            velocityMax = velocityMax,
            gateLength = gateLength,
            ratchetProbability = ratchetProbability,
            swingAmount = swingAmount,
            patternLength = patternLength,
            direction = direction,
            engineType = engineType,
            waveform = waveform,
            attack = attack,
            decay = decay,
            sustain = sustain,
            release = release,
            filterCutoff = filterCutoff,
            timbre = timbre,
        ).sanitized()
    }
}
