/*
 * Holds a variant's serializable settings. Every field has a default, so kotlinx.serialization can
 * decode input that omits any of them.
 */
package com.evsatra.operonsplicer.presets

import kotlinx.serialization.Serializable

@Serializable
data class VariantMetadata(

    val schemaVersion: Int = 3,

    val variantName: String = "Neon Minor Drift",

    val stabilizedAtEpochMs: Long = 0L,

    val recombineSeed: Long = 659_918L,

    val drift: Float = 0.25f,

    val mutation: Float = 0.25f,
    val sourceDisplayName: String? = null,

    val sourceSignatureSeed: Long? = null,

    val stayRelated: Boolean = false,
)
