package com.evsatra.operonsplicer.recombine

import com.evsatra.operonsplicer.presets.VariantState
import kotlinx.serialization.Serializable

/**
 * Outcome of one RecombineRequest; seedUsed is non-null, so a seed is recorded even without
 * seedOverride.
 */
@Serializable
data class RecombineResult(
    /** The newly generated variant. */
    val variant: VariantState,

    /** Which domains were affected. */
    val affectedDomains: List<RecombineDomain>,

    /** The seed used. */
    val seedUsed: Long,

    /** Short human-facing explanation of what the recombinator changed. */
    val explanation: String
)
