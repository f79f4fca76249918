/*
 * Contract for device discovery and output selection, exposing the current sender and the routing
 * state as a StateFlow.
 */
package com.evsatra.operonsplicer.midi

import kotlinx.coroutines.flow.StateFlow

interface MidiRepository {
    val sender: MidiPortSender
    val state: StateFlow<MidiRoutingState>
    fun shutdown()

    fun refresh()
    fun selectOutput(deviceUi: MidiDeviceInfoUi?)
    fun panic()
}
