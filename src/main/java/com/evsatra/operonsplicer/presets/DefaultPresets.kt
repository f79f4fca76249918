/*
 * Builds the built-in variant presets: five written here, followed by those from
 * ExpandedPresetLibrary. Each later builder starts from neonMinorDrift through copy and swaps in
 * new metadata, transport and fx objects. Any field not named in those new objects takes its
 * constructor default rather than the base preset's value. Some builders also rebuild the lanes
 * from LaneDefaults. Every builder ends with sanitized(), so each preset goes through it before it
 * is returned.
 */
package com.evsatra.operonsplicer.presets

import com.evsatra.operonsplicer.sequencer.EngineType
import com.evsatra.operonsplicer.sequencer.Lane
import com.evsatra.operonsplicer.sequencer.LaneDefaults
import com.evsatra.operonsplicer.sequencer.TransportState
import com.evsatra.operonsplicer.util.clamped

object DefaultPresets {
    /**
     * Builds new objects on each call; the five built-ins come first, in this order, followed by
     * the expanded library's list.
     */
    fun all(): List<VariantState> = listOf(
        neonMinorDrift(),
        industrialGlass(),
        loFiOrbit(),
        droneCathedral(),
        brokenClockwork(),
    ) + ExpandedPresetLibrary.all()

    /**
     * Base preset: every field not named here, lanes included, comes from VariantState's defaults.
     */
    fun neonMinorDrift(): VariantState = VariantState(
        metadata = VariantMetadata(
            variantName = "Neon Minor Drift",
            recombineSeed = 659_918L,
        ),
        transport = TransportState(
            bpm = 120f,
        ),
        fx = FxState(
            mode = FxMemoryMode.GrainCloud,
            delayFeedback = 0.20f,
            delayHighCut = 0.26f,
            reverbDamping = 0.22f,
        ),
    ).sanitized()

    /**
     * Lane A gets a higher fx send and PingFilterDrum, and lane D becomes NoiseTexture. Every
     * other lane gets mutation +0.12, clamped to 0..1, so 0.95 becomes 1.0.
     */
    fun industrialGlass(): VariantState = neonMinorDrift().copy(
        metadata = VariantMetadata(
            variantName = "Industrial Glass",
            recombineSeed = 398_421L,
        ),
        transport = TransportState(
            bpm = 132f,
        ),
        lanes = LaneDefaults.createDefaultLanes().map { lane ->
            when (lane.id) {
                "A" -> lane.copy(
                    fxSend = 0.52f,
                    engineType = EngineType.PingFilterDrum,
                )
                "D" -> lane.copy(
                    timbre = 0.82f,
                    mutation = 0.72f,
                    engineType = EngineType.NoiseTexture,
                )
                else -> lane.copy(mutation = (lane.mutation + 0.12f).clamped(0f, 1f))
            }
        },
        fx = FxState(
            mode = FxMemoryMode.XorCrusher,
            memoryAmount = 0.48f,
            grit = 0.35f,
            memoryMutate = 0.42f,
        ),
    ).sanitized()

    /**
     * Keeps the base preset's lanes unchanged, so only name, seed, tempo and fx differ.
     */
    fun loFiOrbit(): VariantState = neonMinorDrift().copy(
        metadata = VariantMetadata(
            variantName = "Lo-Fi Orbit",
            recombineSeed = 69_392L,
        ),
        transport = TransportState(
            bpm = 96f,
        ),
        fx = FxState(
            mode = FxMemoryMode.TapeReplayer,
            delayFeedback = 0.32f,
            delayHighCut = 0.18f,
            grainSpread = 0.36f,
            memoryMutate = 0.22f,
        ),
    ).sanitized()

    /**
     * The lanes are rebuilt from LaneDefaults, and only lane C is changed.
     */
    fun droneCathedral(): VariantState = neonMinorDrift().copy(
        metadata = VariantMetadata(
            variantName = "Drone Cathedral",
            recombineSeed = 829_417L,
        ),
        transport = TransportState(
            bpm = 72f,
        ),
        lanes = LaneDefaults.createDefaultLanes().map { lane ->
            if (lane.id == "C") {
                // Lane C becomes a Drone voice with high timbre and filter cutoff and a modest fx
                // send.
                lane.copy(
                    timbre = 0.90f,
                    fxSend = 0.24f,
                    filterCutoff = 0.95f,
                    engineType = EngineType.Drone,
                )
            } else {
                // All other lanes come straight from LaneDefaults, not from the base preset's lane
                // list.
                lane
            }
        },
        fx = FxState(
            mode = FxMemoryMode.DynamicHoldReverb,
            reverbMix = 0.82f,
            delayHighCut = 0.48f,
            reverbDamping = 0.28f,
        ),
    ).sanitized()

    /**
     * Every lane gets mutation +0.22, clamped to 1, so 0.9 becomes 1.0, and the same gateLength.
     */
    fun brokenClockwork(): VariantState = neonMinorDrift().copy(
        metadata = VariantMetadata(
            variantName = "Broken Clockwork",
            recombineSeed = 790_732L,
        ),
        transport = TransportState(
            bpm = 148f,
            swing = 0.18f,
        ),
        lanes = LaneDefaults.createDefaultLanes().map { lane ->
            lane.copy(mutation = (lane.mutation + 0.22f).clamped(0f, 1f), gateLength = 0.24f)
        },
        fx = FxState(
            mode = FxMemoryMode.ClockDissolve,
            memoryAmount = 0.55f,
            memoryMutate = 0.54f,
            grit = 0.52f,
        ),
    ).sanitized()
}
