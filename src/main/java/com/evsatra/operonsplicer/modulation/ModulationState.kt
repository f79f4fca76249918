/*
 * Holds the settings for two LFOs, a random source and a touch position, plus a list of mappings
 * from modulation sources to destinations; the class is serializable with kotlinx.serialization,
 * and sanitized() returns a bounded copy.
 */
package com.evsatra.operonsplicer.modulation

import com.evsatra.operonsplicer.util.clamped
import kotlinx.serialization.Serializable

/**
 * With no arguments, the state starts with four default mappings, one of which targets lane "D".
 */
@Serializable
data class ModulationState(
    val lfo1RateHz: Float = 0.12f,
    val lfo1Depth: Float = 0.28f,
    val lfo2RateHz: Float = 0.04f,
    val lfo2Depth: Float = 0.18f,
    val randomRateHz: Float = 0.5f,
    val randomDepth: Float = 0.22f,
    val touchX: Float = 0f,
    val touchY: Float = 0f,
    val mappings: List<ModMapping> = listOf(
        ModMapping(ModSource.LFO1, ModDestination.FilterCutoff, amount = 0.22f),
        ModMapping(ModSource.RandomStepped, ModDestination.LaneMutation, laneId = "D", amount = 0.18f),
        ModMapping(ModSource.TouchX, ModDestination.GranularMix, amount = 0.50f),
        ModMapping(ModSource.TouchY, ModDestination.DelayFeedback, amount = 0.28f),
    ),
) {
    /**
     * Rates get bounds 0.01 to 12 Hz, and depths and touch coordinates get 0 to 1. Each mapping is
     * passed through its own sanitized().
     */
    fun sanitized(): ModulationState = copy(
        lfo1RateHz = lfo1RateHz.clamped(0.01f, 12f),
        lfo1Depth = lfo1Depth.clamped(0f, 1f),
        lfo2RateHz = lfo2RateHz.clamped(0.01f, 12f),
        lfo2Depth = lfo2Depth.clamped(0f, 1f),
        randomRateHz = randomRateHz.clamped(0.01f, 12f),
        randomDepth = randomDepth.clamped(0f, 1f),
        touchX = touchX.clamped(0f, 1f),
        touchY = touchY.clamped(0f, 1f),
        mappings = mappings.map { it.sanitized() },
    )
}
