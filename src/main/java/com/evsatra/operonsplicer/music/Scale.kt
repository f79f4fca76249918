package com.evsatra.operonsplicer.music

import kotlinx.serialization.Serializable

/**
 * The id field is what ScaleLibrary.byId matches; displayName is never compared.
 */
@Serializable
data class Scale(
    val id: String,
    val displayName: String,
    /** Semitone offsets from the root. */
    val intervals: List<Int>,
)
