/*
 * Serializable parameters for one pattern transform: its kind, amounts, locks and an optional
 * fixed seed.
 */
package com.evsatra.operonsplicer.recombine

import kotlinx.serialization.Serializable

@Serializable
data class TransformRequest(
    val kind: TransformKind,
    val mutationAmount: Float,
    val drift: Float,
    val locks: RecombineLockSet,
    val seedOverride: Long? = null,
    val stayRelated: Boolean = false,
)
