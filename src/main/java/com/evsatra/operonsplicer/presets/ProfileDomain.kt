package com.evsatra.operonsplicer.presets

/**
 * A named set of offsets plus a pan width, used by SoundRecipeLibrary.
 */
internal data class ProfileDomain(
    val name: String,
    val volumeOffset: Float,
    val panWidth: Float,
    val fxOffset: Float,
    val mutationOffset: Float,
    val attackOffset: Float,
    val releaseOffset: Float,
    val filterOffset: Float,
    val timbreOffset: Float,
)
