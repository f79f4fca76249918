package com.evsatra.operonsplicer.recombine

import kotlinx.serialization.Serializable

/**
 * One recombine request.
 *
 * @param domain Which domain(s) the recombinator is allowed to touch.
 * @param mutationAmount 0..1. 0 = pure copy, 1 = maximum mutation.
 * @param drift 0..1. 0 = reuse exactly the archived mutation geometry,
 *   1 = light-to-heavy reinterpretation of archive patterns.
 * @param locks Fields that must not be modified, regardless of domain.
 * @param seedOverride Optional explicit seed; null when none is given.
 */
@Serializable
data class RecombineRequest(
    val domain: RecombineDomain,
    val mutationAmount: Float,
    val drift: Float,
    val locks: RecombineLockSet,
    val seedOverride: Long? = null,

    /** If true, drift stays "in the archive neighborhood" rather than jumping fully
        into rough-clean recombination. */
    val stayRelated: Boolean = false
)
