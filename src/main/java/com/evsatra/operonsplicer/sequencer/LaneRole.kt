/*
 * Lists the four serializable lane roles that the default lanes are assigned.
 */
package com.evsatra.operonsplicer.sequencer

import kotlinx.serialization.Serializable

@Serializable
enum class LaneRole { Bass, Hook, Harmony, Texture }
