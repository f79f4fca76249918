/*
 * Enumerates the signals a modulation mapping can read from, including oscillators, random
 * generators and touch.
 */
package com.evsatra.operonsplicer.modulation

import kotlinx.serialization.Serializable

@Serializable
enum class ModSource {
    LFO1,
    LFO2,
    RandomStepped,
    RandomSmooth,
    TouchX,
    TouchY,
    Velocity,
    LaneGate
}
