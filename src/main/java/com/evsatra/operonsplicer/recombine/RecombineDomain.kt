/*
 * Serializable enum of recombine domains: All, four lanes and five content areas.
 */
package com.evsatra.operonsplicer.recombine

import kotlinx.serialization.Serializable

@Serializable
enum class RecombineDomain {
    All,
    LaneA,
    LaneB,
    LaneC,
    LaneD,
    Pattern,
    Sound,
    Fx,
    Memory,
    Modulation,
}
