package com.evsatra.operonsplicer.presets

/**
 * Used by SoundRecipeLibrary; equality, hashing and copy come from the data class.
 */
internal data class ProfileArticulation(
    val name: String,
    val volumeOffset: Float,
    val panOffset: Float,
    val fxOffset: Float,
    val densityOffset: Float,
    val probabilityOffset: Float,
    val gateScale: Float,
    val attackScale: Float,
    val decayScale: Float,
    val sustainOffset: Float,
    val releaseScale: Float,
    val filterOffset: Float,
    val timbreOffset: Float,
)
