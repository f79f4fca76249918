/*
 * Produces interleaved stereo audio for a variant, one frame at a time. On each step boundary it
 * asks SequencerEngine for events, triggers voices and schedules their lane releases. Each frame
 * is then passed through VoicePool, FxRack and OutputSafetyProcessor. Sequencer position, the
 * sample clock and pending releases carry over between renderInto calls.
 */
package com.evsatra.operonsplicer.audio

import com.evsatra.operonsplicer.audio.fx.FxRack
import com.evsatra.operonsplicer.audio.synth.VoicePool
import com.evsatra.operonsplicer.presets.VariantState
import com.evsatra.operonsplicer.sequencer.SequencerEngine
import com.evsatra.operonsplicer.sequencer.StepEventBuffer
import kotlin.math.ceil

/** Renders a variant's sequence through voices, effects and output safety into interleaved stereo. */
class VariantAudioRenderer(
    private val sampleRate: Int = 48_000,
    maxVoices: Int = 32,
) {
    private val voicePool = VoicePool(maxVoices)
    private val fxRack = FxRack(sampleRate)
    private val outputSafety = OutputSafetyProcessor(sampleRate)
    private val stepEvents = StepEventBuffer(maxOf(maxVoices, 16))
    private val releaseTimes = LongArray(128)
    private val releaseActive = BooleanArray(128)
    private val releaseLaneIds = Array(128) { "" }
    private var nextStepSample = 0.0
    private var step = 0
    private var sampleCounter = 0L
    private var masterMuted = false

    val latencyFrames: Int get() = outputSafety.latencyFrames

    fun renderInto(
        output: FloatArray,
        frames: Int,
        variant: VariantState,
        sequenceEnabled: Boolean = true,
    ) {
        require(frames in 0..(output.size / 2)) { "Stereo output is too small for $frames frames" }
        if (frames == 0) return
        val masterVolume = variant.masterVolume.coerceIn(0f, 1f)
        val muted = masterVolume == 0f
        // The safety stage is cleared only when the output becomes muted, so its delayed tail and
        // gain state are not replayed when sound returns.
        if (muted && !masterMuted) outputSafety.reset()
        masterMuted = muted
        // Each step is a quarter of a beat: at 120 bpm and 48000 Hz this is 6000 samples, and it
        // never goes below 64. nextStepSample is kept as a Double so that fractional step lengths
        // do not build up drift.
        val samplesPerStep = maxOf(64.0, sampleRate * 60.0 / variant.transport.bpm / 4.0)
        val lanes = variant.lanes
        voicePool.updateRouting(lanes)

        for (frame in 0 until frames) {
            // All 128 slots are checked on every frame, and each due release frees its slot.
            for (index in releaseActive.indices) {
                if (releaseActive[index] && sampleCounter >= releaseTimes[index]) {
                    voicePool.releaseLane(releaseLaneIds[index])
                    releaseActive[index] = false
                }
            }

            // At most one step fires per frame.
            if (sequenceEnabled && sampleCounter >= nextStepSample) {
                SequencerEngine.fillEventsForStep(variant.transport, variant.harmony, lanes, step, stepEvents)
                for (event in 0 until stepEvents.size) {
                    val lane = lanes[stepEvents.laneIndex(event)]
                    if (stepEvents.internalAudio(event)) {
                        voicePool.trigger(lane.id, stepEvents.note(event), stepEvents.velocity(event), stepEvents.stepIndex(event), lane, sampleRate)
                        // A step starting at sample 6000 with a gate of 0.5 releases at 9000, and
                        // never sooner than 32 samples after now.
                        val releaseAt = ceil(nextStepSample + samplesPerStep * stepEvents.gateSteps(event))
                            .toLong()
                            .coerceAtLeast(sampleCounter + 32L)
                        // First free slot, or slot 0 when all are in use
                        val slot = releaseActive.indexOfFirst { !it }.takeIf { it >= 0 } ?: 0
                        releaseActive[slot] = true
                        releaseTimes[slot] = releaseAt
                        releaseLaneIds[slot] = lane.id
                    }
                }
                ++step
                nextStepSample += samplesPerStep
            }

            // Voices and effects keep running while muted, so their state keeps advancing and only
            // silence reaches the safety stage.
            voicePool.renderFrame()
            fxRack.process(
                voicePool.dryL,
                voicePool.dryR,
                voicePool.sendL,
                voicePool.sendR,
                variant.fx,
                variant.transport.bpm,
            )
            outputSafety.process(
                if (muted) 0f else fxRack.outL * masterVolume,
                if (muted) 0f else fxRack.outR * masterVolume,
            )
            output[frame * 2] = if (muted) 0f else outputSafety.outL
            output[frame * 2 + 1] = if (muted) 0f else outputSafety.outR
            ++sampleCounter
        }
    }

    fun panic() {
        voicePool.panic()
        fxRack.panic()
        outputSafety.reset()
        // The step counter and the sample clock are kept, so the sequence carries on from where it
        // was.
        releaseActive.fill(false)
    }
}
