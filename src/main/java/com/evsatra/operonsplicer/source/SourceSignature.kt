/*
 * Pairs a source with a fixed set of float measurements, a duration and a seed, as a serializable
 * data value.
 */
package com.evsatra.operonsplicer.source

import kotlinx.serialization.Serializable

/**
 * All fields except source default to zero, so decoded input lacking them gets zeros.
 */
@Serializable
data class SourceSignature(
    val source: SourceFile,

    val brightness: Float = 0f,
    val contrast: Float = 0f,
    val hue: Float = 0f,
    val saturation: Float = 0f,
    val colorVariety: Float = 0f,
    val edgeAmount: Float = 0f,
    val visualComplexity: Float = 0f,

    val loudness: Float = 0f,
    val peakiness: Float = 0f,
    val rhythmDensity: Float = 0f,
    val tempoGuess: Float = 0f,
    val noisiness: Float = 0f,
    val changeAmount: Float = 0f,

    val durationSeconds: Float = 0f,
    val seed: Long = 0L,
)
