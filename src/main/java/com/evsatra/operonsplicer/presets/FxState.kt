/*
 * Holds one immutable snapshot of every delay, reverb, granular and memory effect setting, with a
 * default for each field. It is serializable so it can be stored and reloaded, and sanitized()
 * produces a copy whose numeric settings sit inside fixed ranges. Several ranges stop short of 1,
 * for example feedback and reverb decay at 0.92 and most mixes at 0.8 or 0.85, while time-based
 * fields use their own units, such as grainSizeMs from 20 to 800 and memoryDecaySeconds from 0.2
 * to 8.
 */
package com.evsatra.operonsplicer.presets

import com.evsatra.operonsplicer.util.clamped
import kotlinx.serialization.Serializable

/**
 * When kotlinx.serialization decodes this class, fields missing from the input take the defaults
 * below. Decoding does not check ranges, so sanitized() is what brings a loaded state into bounds.
 * Every default already lies inside the range sanitized() applies, for example grainSizeMs 120
 * within 20 to 800.
 */
@Serializable
data class FxState(
    val delayTimeBeats: Float = 0.75f,
    val delayFeedback: Float = 0.34f,
    val delayLowCut: Float = 0.22f,
    val delayHighCut: Float = 0.74f,
    val delayMix: Float = 0.22f,
    val reverbPreDelayMs: Float = 28f,
    val reverbSize: Float = 0.62f,
    val reverbDamping: Float = 0.46f,
    val reverbDiffusion: Float = 0.68f,
    val reverbDecay: Float = 0.48f,
    val reverbMix: Float = 0.26f,
    val granularEnabled: Boolean = true,
    val granularMix: Float = 0.22f,
    val grainSizeMs: Float = 120f,
    val grainDensity: Float = 0.28f,
    val grainPosition: Float = 0.45f,
    val grainJitter: Float = 0.25f,
    val grainSpread: Float = 0.66f,
    val reverseProbability: Float = 0.24f,
    val pitchMode: GranularPitchMode = GranularPitchMode.Normal,
    val freezeAmount: Float = 0f,
    val freeze: Boolean = false,
    val memoryAmount: Float = 0.18f,
    val memoryFade: Float = 0.34f,
    val memoryMutate: Float = 0.47f,
    val memoryDrift: Float = 0.61f,
    val memoryDecaySeconds: Float = 2.8f,
    val grit: Float = 0.12f,
    val mode: FxMemoryMode = FxMemoryMode.GrainCloud
) {
    // Clamps every numeric parameter into its supported range; flags and modes are kept.
    fun sanitized(): FxState = copy(
        delayTimeBeats = clamped(delayTimeBeats, 0.125f, 4f),
        delayFeedback = clamped(delayFeedback, 0f, 0.92f),
        delayLowCut = clamped(delayLowCut, 0f, 1f),
        delayHighCut = clamped(delayHighCut, 0f, 1f),
        delayMix = clamped(delayMix, 0f, 0.8f),
        reverbPreDelayMs = clamped(reverbPreDelayMs, 0f, 160f),
        reverbSize = clamped(reverbSize, 0f, 1f),
        reverbDamping = clamped(reverbDamping, 0f, 1f),
        reverbDiffusion = clamped(reverbDiffusion, 0f, 1f),
        reverbDecay = clamped(reverbDecay, 0f, 0.92f),
        reverbMix = clamped(reverbMix, 0f, 0.85f),
        granularMix = clamped(granularMix, 0f, 0.85f),
        grainSizeMs = clamped(grainSizeMs, 20f, 800f),
        grainDensity = clamped(grainDensity, 0f, 1f),
        grainPosition = clamped(grainPosition, 0f, 1f),
        grainJitter = clamped(grainJitter, 0f, 1f),
        grainSpread = clamped(grainSpread, 0f, 1f),
        reverseProbability = clamped(reverseProbability, 0f, 1f),
        freezeAmount = clamped(freezeAmount, 0f, 1f),
        memoryAmount = clamped(memoryAmount, 0f, 0.85f),
        memoryFade = clamped(memoryFade, 0f, 1f),
        memoryMutate = clamped(memoryMutate, 0f, 1f),
        memoryDrift = clamped(memoryDrift, 0f, 1f),
        memoryDecaySeconds = clamped(memoryDecaySeconds, 0.2f, 8f),
        grit = clamped(grit, 0f, 1f)
    )
}
