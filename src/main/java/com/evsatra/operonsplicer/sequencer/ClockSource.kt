/*
 * Lists the three serializable clock sources a sequencer setting can select.
 */
package com.evsatra.operonsplicer.sequencer

import kotlinx.serialization.Serializable

@Serializable
enum class ClockSource { INTERNAL, MIDI, TAP }
