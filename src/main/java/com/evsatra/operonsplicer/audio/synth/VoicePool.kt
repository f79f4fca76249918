/*
 * Holds a fixed set of SynthVoice instances, starts each note on a free one and mixes all of them
 * into dry and send stereo sums once per frame. renderFrame must run before dryL, dryR, sendL or
 * sendR are read; render runs it and returns a mono sum. updateRouting pushes changed lane
 * settings to sounding voices.
 */
package com.evsatra.operonsplicer.audio.synth

import com.evsatra.operonsplicer.sequencer.Lane
import com.evsatra.operonsplicer.sequencer.NoteEvent

class VoicePool(
    maxVoices: Int = 32,
) {
    init {
        require(maxVoices > 0) { "VoicePool requires at least one voice" }
    }

    private val voices = Array(maxVoices) { SynthVoice() }

    fun trigger(event: NoteEvent, lane: Lane, sampleRate: Int) {
        trigger(
            laneId = event.laneId,
            note = event.note,
            velocity = event.velocity,
            stepIndex = event.stepIndex,
            lane = lane,
            sampleRate = sampleRate,
        )
    }

    fun trigger(laneId: String, note: Int, velocity: Int, stepIndex: Int, lane: Lane, sampleRate: Int) {
        // The first inactive voice wins; when all are active, voices[0] is restarted, cutting its
        // note.
        var selected = voices[0]
        for (voice in voices) {
            if (!voice.active) {
                selected = voice
                break
            }
        }
        selected.trigger(laneId, note, velocity, stepIndex, lane, sampleRate)
    }

    var dryL = 0f
        private set
    var dryR = 0f
        private set
    var sendL = 0f
        private set
    var sendR = 0f
        private set

    fun updateRouting(lanes: List<Lane>) {
        val anySolo = lanes.any { it.solo }
        for (i in voices.indices) {
            val voice = voices[i]
            if (!voice.active) continue
            val lane = lanes.firstOrNull { voice.belongsTo(it.id) }
            if (lane == null) {
                voice.silenceRouting()
            } else {
                // When any lane is soloed only soloed lanes are heard; a voice whose lane is gone
                // is silenced but keeps playing.
                val audible = lane.enabled && !lane.muted && (!anySolo || lane.solo)
                voice.updateRouting(lane, audible)
            }
        }
    }

    fun releaseLane(laneId: String) {
        for (voice in voices) {
            if (voice.belongsTo(laneId)) {
                voice.release()
            }
        }
    }

    fun renderFrame() {
        var sumL = 0f
        var sumR = 0f
        var sendSumL = 0f
        var sendSumR = 0f
        for (i in voices.indices) {
            val voice = voices[i]
            // Inactive voices render 0; the send takes the panned, volumed signal times
            // laneFxSend, so zero volume mutes both.
            val mono = voice.render() * voice.laneVolume
            val laneL = mono * voice.panGainL
            val laneR = mono * voice.panGainR
            sumL += laneL
            sumR += laneR
            sendSumL += laneL * voice.laneFxSend
            sendSumR += laneR * voice.laneFxSend
        }
        dryL = sumL
        dryR = sumR
        sendL = sendSumL
        sendR = sendSumR
    }

    fun render(): Float {
        renderFrame()
        // Mono downmix scaled by sqrt(1/2)
        return (dryL + dryR) * 0.70710677f
    }

    /**
     * Stops every voice at once and clears the last frame.
     */
    fun panic() {
        for (voice in voices) {
            voice.kill()
        }
        dryL = 0f
        dryR = 0f
        sendL = 0f
        sendR = 0f
    }

    fun activeCount(): Int = voices.count { it.active }
}
