/*
 * Holds one variant's volume, transport, harmony, lanes, effects and modulation as a serializable
 * value with a default for each field, plus a pass that pulls values back into range.
 */
package com.evsatra.operonsplicer.presets

import com.evsatra.operonsplicer.modulation.ModulationState
import com.evsatra.operonsplicer.music.HarmonyState
import com.evsatra.operonsplicer.sequencer.Lane
import com.evsatra.operonsplicer.sequencer.LaneDefaults
import com.evsatra.operonsplicer.sequencer.TransportState
import com.evsatra.operonsplicer.util.clamped
import kotlinx.serialization.Serializable

@Serializable
data class VariantState(
    val metadata: VariantMetadata = VariantMetadata(),
    val masterVolume: Float = 0.80f,
    val transport: TransportState = TransportState(),
    val harmony: HarmonyState = HarmonyState(),
    val lanes: List<Lane> = LaneDefaults.createDefaultLanes(),
    val fx: FxState = FxState(),
    val modulation: ModulationState = ModulationState(),
) {
    /**
     * Clamps masterVolume to 0..1 (1.3 becomes 1.0) and runs each nested part's own sanitized();
     * metadata and harmony pass through unchanged.
     */
    fun sanitized(): VariantState {
        return copy(
            masterVolume = masterVolume.clamped(0f, 1f),
            transport = transport.sanitized(),
            lanes = lanes.map { it.sanitized() },
            fx = fx.sanitized(),
            modulation = modulation.sanitized(),
        )
    }

    companion object {
        /**
         * Comes from DefaultPresets, so it need not equal the constructor defaults of
         * VariantState().
         */
        fun default(): VariantState = DefaultPresets.neonMinorDrift()
    }
}
