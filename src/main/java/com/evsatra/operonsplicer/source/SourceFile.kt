/*
 * Serializable record of one input's name, kind and optional content hash, which defaults to null.
 */
package com.evsatra.operonsplicer.source

import kotlinx.serialization.Serializable

@Serializable
data class SourceFile(
    val displayName: String,
    val type: SourceType,
    val contentHash: String? = null
)
