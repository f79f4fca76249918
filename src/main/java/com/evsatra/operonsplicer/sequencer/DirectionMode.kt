/*
 * Lists the five serializable direction modes a setting can pick from.
 */
package com.evsatra.operonsplicer.sequencer

import kotlinx.serialization.Serializable

@Serializable
enum class DirectionMode { Forward, Reverse, PingPong, Random, DrunkWalk }
