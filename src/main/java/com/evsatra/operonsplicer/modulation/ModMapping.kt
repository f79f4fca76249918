/*
 * Pairs one modulation source with one destination and a signed amount, optionally tied to a lane
 * id.
 */
package com.evsatra.operonsplicer.modulation

import com.evsatra.operonsplicer.util.clamped
import kotlinx.serialization.Serializable

@Serializable
data class ModMapping(
    val source: ModSource,
    val destination: ModDestination,
    val amount: Float,
    val laneId: String? = null
) {
    /**
     * Returns a copy whose amount passes through clamped with bounds -1 and 1; every other field
     * is unchanged.
     */
    fun sanitized(): ModMapping = copy(
        amount = amount.clamped(-1f, 1f)
    )
}
