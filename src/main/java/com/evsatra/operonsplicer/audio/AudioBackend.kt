/*
 * Contract for a live audio engine that reports its status and takes variant snapshots.
 */
package com.evsatra.operonsplicer.audio

import com.evsatra.operonsplicer.presets.VariantState
import kotlinx.coroutines.flow.StateFlow

interface AudioBackend {
    val status: StateFlow<AudioStatus>
    fun start()
    fun stop()
    fun panic()
    fun submitSnapshot(variant: VariantState)
}
