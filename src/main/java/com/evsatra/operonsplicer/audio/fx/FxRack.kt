/*
 * Processes one stereo sample per call. Each call of process sends its input through a
 * tempo-synced filtered feedback delay, a three-second granular memory buffer and a single-tap
 * feedback reverb, and adds their wet outputs to the dry signal. It can then freeze that mix and
 * passes it to the shaper chosen by the memory mode, which applies grit gain and a tanh limiter.
 * All state lives in the instance's ring buffers, write heads and one-pole smoothers, so process
 * has to be called once per sample, in order, and the result read from outL and outR afterwards.
 * panic zeroes every buffer and state value, so the next call starts from silence.
 */
package com.evsatra.operonsplicer.audio.fx

import com.evsatra.operonsplicer.presets.FxMemoryMode
import com.evsatra.operonsplicer.presets.FxState
import com.evsatra.operonsplicer.presets.GranularPitchMode
import kotlin.math.abs
import kotlin.math.round
import kotlin.math.sin
import kotlin.math.tanh

/**
 * Buffer lengths scale with sampleRate. At 48000 the delay holds 288001 samples, the reverb 48000
 * and each grain buffer 144000.
 */
class FxRack(private val sampleRate: Int) {
    /**
     * The longest delay is 4 beats at 40 bpm, which is 6 seconds. The extra slot lets a
     * 6*sampleRate delay be clamped to size-1 without the read slot landing on the write slot.
     */
    private val delayL = FloatArray(sampleRate * 6 + 1)
    private val delayR = FloatArray(delayL.size)
    private var delayWrite = 0
    /**
     * toneL/toneR low-pass the delay tap; lowCutL/lowCutR follow the tone output more slowly, so
     * subtracting them removes low content.
     */
    private var toneL = 0f
    private var toneR = 0f
    private var lowCutL = 0f
    private var lowCutR = 0f

    private val reverbL = FloatArray(sampleRate)
    private val reverbR = FloatArray(sampleRate)
    private var reverbWrite = 0

    private val grainL = FloatArray(sampleRate * 3)
    private val grainR = FloatArray(sampleRate * 3)
    private var grainWrite = 0
    /**
     * The frozen capture per channel. freezePrimed records whether a capture has been taken since
     * freeze was last disengaged.
     */
    private var freezeL = 0f
    private var freezeR = 0f
    private var freezePrimed = false
    /**
     * A sample counter, wrapped at 16 seconds, that drives grain indexing, the per-tick random
     * choices and the mode LFOs, so those patterns repeat after the wrap.
     */
    private var modeCounter = 0

    /**
     * About 50 ms of chorus memory. The widest chorus delay is 16 ms base plus 7 ms depth, and
     * clamping reads to size-2 keeps the interpolation partner inside the buffer.
     */
    private val chorusL = FloatArray((sampleRate * 0.05f).toInt().coerceAtLeast(4) + 2)
    private val chorusR = FloatArray(chorusL.size)
    private var chorusWrite = 0
    private var chorusPhase = 0f
    private val phaserStateL = FloatArray(PHASER_STAGES)
    private val phaserStateR = FloatArray(PHASER_STAGES)
    private var phaserPhase = 0f
    private var phaserFeedbackL = 0f
    private var phaserFeedbackR = 0f

    /**
     * Per-mode smoother states. Only panic resets them, so switching modes keeps whatever the
     * previous mode left here.
     */
    private var combL = 0f
    private var combR = 0f
    private var smearL = 0f
    private var smearR = 0f
    private var tapeL = 0f
    private var tapeR = 0f
    private var shapedL = 0f
    private var shapedR = 0f
    private var darkL = 0f
    private var darkR = 0f
    private var dynamicHoldL = 0f
    private var dynamicHoldR = 0f
    private var cellL = 0f
    private var cellR = 0f
    private var cellPrimed = false
    private var driftL = 0f
    private var driftR = 0f

    /**
     * Output of the latest process call. After tanh it stays inside (-1, 1), and a non-finite
     * value becomes zero.
     */
    var outL = 0f
        private set
    var outR = 0f
        private set

    fun process(
        inputL: Float,
        inputR: Float,
        sendL: Float,
        sendR: Float,
        fx: FxState,
        bpm: Float = 120f,
    ) {
        // A non-finite bpm falls back to 120. Anything else is clamped to 40..240.
        val safeBpm = if (bpm.isFinite()) bpm.coerceIn(40f, 240f) else 120f
        val dryL = boundedSample(inputL)
        val dryR = boundedSample(inputR)
        val safeSendL = boundedSample(sendL)
        val safeSendR = boundedSample(sendR)
        // finiteCoerceIn sends NaN or infinite parameters to the range minimum. For example, a NaN
        // delayFeedback becomes 0 and a NaN grainSizeMs becomes 20.
        val delayTimeBeats = fx.delayTimeBeats.finiteCoerceIn(0.125f, 4f)
        val delayFeedback = fx.delayFeedback.finiteCoerceIn(0f, 0.92f)
        val delayLowCut = fx.delayLowCut.finiteCoerceIn(0f, 1f)
        val delayHighCut = fx.delayHighCut.finiteCoerceIn(0f, 1f)
        val delayMix = fx.delayMix.finiteCoerceIn(0f, 0.8f)
        val reverbPreDelayMs = fx.reverbPreDelayMs.finiteCoerceIn(0f, 160f)
        val reverbSize = fx.reverbSize.finiteCoerceIn(0f, 1f)
        val reverbDamping = fx.reverbDamping.finiteCoerceIn(0f, 1f)
        val reverbDiffusion = fx.reverbDiffusion.finiteCoerceIn(0f, 1f)
        val reverbDecay = fx.reverbDecay.finiteCoerceIn(0f, 0.92f)
        val reverbMix = fx.reverbMix.finiteCoerceIn(0f, 0.85f)
        val granularMix = if (fx.granularEnabled) fx.granularMix.finiteCoerceIn(0f, 0.85f) else 0f
        val grainSizeMs = fx.grainSizeMs.finiteCoerceIn(20f, 800f)
        val grainDensity = fx.grainDensity.finiteCoerceIn(0f, 1f)
        val grainPosition = fx.grainPosition.finiteCoerceIn(0f, 1f)
        val grainJitter = fx.grainJitter.finiteCoerceIn(0f, 1f)
        val grainSpread = fx.grainSpread.finiteCoerceIn(0f, 1f)
        val reverseProbability = fx.reverseProbability.finiteCoerceIn(0f, 1f)
        val freezeAmount = if (fx.freeze) 1f else fx.freezeAmount.finiteCoerceIn(0f, 1f)
        val memoryAmount = fx.memoryAmount.finiteCoerceIn(0f, 0.85f)
        val memoryFade = fx.memoryFade.finiteCoerceIn(0f, 1f)
        val memoryMutate = fx.memoryMutate.finiteCoerceIn(0f, 1f)
        val memoryDrift = fx.memoryDrift.finiteCoerceIn(0f, 1f)
        val memoryDecaySeconds = fx.memoryDecaySeconds.finiteCoerceIn(0.2f, 8f)
        val grit = fx.grit.finiteCoerceIn(0f, 1f)
        // Beats become samples. At 120 bpm, one beat and 48000 Hz give 0.5 * 1 * 48000 = 24000
        // samples.
        val delaySamplesBase = (60f / safeBpm * delayTimeBeats * sampleRate).toInt().coerceIn(1, delayL.size - 1)
        // Adding the buffer size before the modulo keeps the index non-negative, because
        // delaySamplesBase never exceeds size-1.
        val delayRead = (delayWrite - delaySamplesBase + delayL.size) % delayL.size
        val dl = readState(delayL, delayRead)
        val dr = readState(delayR, delayRead)
        // The coefficient runs from .04 to .38. A higher delayHighCut makes the follower track
        // faster and so lets more highs through.
        val toneAmount = .04f + delayHighCut * .34f
        toneL = follow(toneL, dl, toneAmount); toneR = follow(toneR, dr, toneAmount)
        val lowCut = .008f + delayLowCut * .08f
        lowCutL = follow(lowCutL, toneL, lowCut); lowCutR = follow(lowCutR, toneR, lowCut)
        // At delayLowCut 0 nothing is subtracted. At 1 the slow follower is taken away in full,
        // which acts as a high-pass on the repeats.
        val wetDl = toneL - lowCutL * delayLowCut; val wetDr = toneR - lowCutR * delayLowCut
        // The write slot gets the send plus filtered feedback. Feedback is capped at .92 and the
        // ±4 clamp keeps the loop bounded.
        delayL[delayWrite] = boundedSample(safeSendL + wetDl * delayFeedback); delayR[delayWrite] = boundedSample(safeSendR + wetDr * delayFeedback)
        delayWrite = (delayWrite + 1) % delayL.size

        // For example, 100 ms at 48000 Hz gives 4800 samples per grain.
        val grainSamples = ((sampleRate * grainSizeMs / 1000f).toInt()).coerceIn(1, grainL.size - 1)
        val memoryDecaySamples = (sampleRate * memoryDecaySeconds).toInt().coerceAtLeast(1)
        // This is the share of memory kept per buffer pass. At 48000 Hz with a 2 s decay it is 1 /
        // (1 + 144000/96000) = 0.4.
        val memoryPassRetention = 1f / (1f + grainL.size.toFloat() / memoryDecaySamples.toFloat())
        // At freeze 0.995 or above the grain write head stops, so the buffer content and the write
        // position are held.
        if (freezeAmount < 0.995f) {
            val retain = (1f - memoryFade * .5f) * memoryAmount * memoryPassRetention
            val grainWriteGain = 1f - freezeAmount
            // Old slot content is weighted by freezeAmount and new input by 1 - freezeAmount. At
            // freeze 0 the slot is simply overwritten with the send plus retained delay output.
            grainL[grainWrite] = boundedSample(readState(grainL, grainWrite) * freezeAmount + (safeSendL + dl * retain) * grainWriteGain)
            grainR[grainWrite] = boundedSample(readState(grainR, grainWrite) * freezeAmount + (safeSendR + dr * retain) * grainWriteGain)
            grainWrite = (grainWrite + 1) % grainL.size
        }
        val effectivePosition = (grainPosition + memoryDrift * .03f).coerceIn(0f, 1f)
        // The distance behind the write head runs from one grain length (position 0) up to size-1
        // (position 1). With size 144000 and grain 4800, position .5 gives 4800 + 69599.5, which
        // truncates to 74399.
        val span = (grainL.size - grainSamples - 1).coerceAtLeast(1); val baseDistance = (grainSamples + span * effectivePosition).toInt().coerceIn(1, grainL.size - 1)
        // localPhase is the position inside the current grain. grainIndex numbers the grains, so
        // each grain gets one set of hashed random choices.
        val localPhase = modeCounter % grainSamples; val grainIndex = modeCounter / grainSamples
        // A per-grain offset of up to ±grainJitter grain lengths, which stays constant for the
        // whole grain.
        val jitter = ((deterministicUnit(grainIndex, 0x51f15e) * 2f - 1f) * grainJitter * grainSamples).toInt()
        val distance = (baseDistance + jitter).coerceIn(1, grainL.size - 1)
        // RandomDirection raises the reverse chance to at least one half.
        val directionProbability = if (fx.pitchMode == GranularPitchMode.RandomDirection) {
            0.5f + reverseProbability * .5f
        } else {
            reverseProbability
        }
        val reverse = fx.mode == FxMemoryMode.ReverseReader ||
            deterministicUnit(grainIndex, 0x2a7f3d) < directionProbability
        // The write head advances one slot per sample, so the read rate is 1 plus the slope of
        // scan. Normal gives rate 1, or -1 reversed. OctaveUp gives 2, or -2 reversed. OctaveDown
        // gives 0.5, or -0.5 reversed, with integer division truncating the halves.
        val scan = when (fx.pitchMode) {
            GranularPitchMode.Normal -> if (reverse) -2 * localPhase else 0
            GranularPitchMode.OctaveUp -> if (reverse) -3 * localPhase else localPhase
            GranularPitchMode.OctaveDown -> (if (reverse) -3 * localPhase else -localPhase) / 2
            GranularPitchMode.RandomOctave -> {
                val upOctave = deterministicUnit(grainIndex, 0x19c4b7) >= .5f
                if (upOctave) {
                    if (reverse) -3 * localPhase else localPhase
                } else {
                    if (reverse) -3 * localPhase / 2 else -localPhase / 2
                }
            }
            GranularPitchMode.RandomDirection -> if (reverse) -2 * localPhase else 0
        }
        // scan can push the sum far below zero, so floorMod is used instead of a single +size
        // wrap. At full freeze the write head holds still, so localPhase stands in for its +1.
        val grainRead = (grainWrite - distance + scan + (if (freezeAmount < 0.995f) 0 else localPhase)).floorMod(grainL.size)
        // The window rises linearly from .2 at the grain edges to 1 at its middle. At phase01 .25
        // it gives .2 + .8 * .5 = .6.
        val phase01 = localPhase.toFloat() / grainSamples.toFloat()
        val window = .2f + 0.8f * (1f - abs(2f * phase01 - 1f))
        val densityGain = .35f + grainDensity * .65f
        // Older memory is quieter. With distance equal to the decay length the age gain is .5, and
        // memoryAmount blends between no attenuation and that gain.
        val memoryAgeGain = 1f / (1f + distance.toFloat() / memoryDecaySamples.toFloat())
        val memoryRecall = 1f - memoryAmount + memoryAmount * memoryAgeGain
        val grainGain = window * densityGain * memoryRecall
        val rawGl = readState(grainL, grainRead) * grainGain
        val rawGr = readState(grainR, grainRead) * grainGain
        // Spread crossfeeds up to 35% of each channel into the other.
        val gl = rawGl * (1f - grainSpread * .35f) + rawGr * grainSpread * .35f
        val gr = rawGr * (1f - grainSpread * .35f) + rawGl * grainSpread * .35f

        // The pre-delay plus a size-dependent tap. At 48000 Hz with 20 ms and size .5 it is 960 +
        // 1776 + 4560 = 7296 samples, and even the maximum of 18576 stays under one second.
        val verbBase = ((sampleRate * reverbPreDelayMs / 1000f) + sampleRate * .037f + .19f * reverbSize * sampleRate).toInt().coerceIn(1, reverbL.size - 1)
        val verbRead = (reverbWrite - verbBase + reverbL.size) % reverbL.size
        val rl = readState(reverbL, verbRead); val rr = readState(reverbR, verbRead)
        // Damping trims the decay by up to 45%, so the loop gain never exceeds .92.
        val actualDecay = reverbDecay * (1f - reverbDamping * .45f)
        val diffusion = .12f + .24f * reverbDiffusion
        // The reverb input is the send, a quarter of the delay tap, the granular output scaled by
        // diffusion (.12 to .36) and its own feedback.
        reverbL[reverbWrite] = boundedSample(safeSendL + dl * .25f + gl * diffusion + rl * actualDecay)
        reverbR[reverbWrite] = boundedSample(safeSendR + dr * .25f + gr * diffusion + rr * actualDecay)
        reverbWrite = (reverbWrite + 1) % reverbL.size

        val appendL = dl * delayMix; val appendR = dr * delayMix
        val shimmerL = rl * reverbMix; val shimmerR = rr * reverbMix
        val granularWetL = gl * granularMix; val granularWetR = gr * granularMix
        // Granular output contributes only when granular is enabled, since granularMix is 0
        // otherwise.
        val wetL = appendL + shimmerL + granularWetL; val wetR = appendR + shimmerR + granularWetR
        val liveL = dryL + wetL; val liveR = dryR + wetR
        val engaged = freezeAmount.coerceIn(0f, 1f)
        val heldL: Float; val heldR: Float
        // With freeze off, the capture just tracks the live mix and freezePrimed is cleared, so
        // engaging freeze again takes a fresh capture.
        if (engaged <= .001f) {
            freezePrimed = false; freezeL = liveL; freezeR = liveR; heldL = liveL; heldR = liveR
        } else {
            // Clamp the stored capture before it is reused, so a NaN or runaway value cannot feed
            // the crossfade.
            freezeL = boundedState(freezeL); freezeR = boundedState(freezeR)
            val liveEnergy = abs(liveL) + abs(liveR)
            val heldEnergy = abs(freezeL) + abs(freezeR)
            // Recapture when not primed yet, or when the hold has gone silent while live input is present.
            if (!freezePrimed || (heldEnergy < 2e-4f && liveEnergy > 5e-4f)) {
                freezeL = liveL; freezeR = liveR; freezePrimed = true
            } else {
                // At full engagement the capture creeps toward live by .00035 per sample. At .5
                // the rate is .01035, so partial freeze thaws faster.
                val thaw = .00035f + (1f - engaged) * .02f
                freezeL = follow(freezeL, liveL, thaw); freezeR = follow(freezeR, liveR, thaw)
            }
            // Crossfade between the live signal and the frozen capture.
            heldL = liveL * (1f - engaged) + freezeL * engaged
            heldR = liveR * (1f - engaged) + freezeR * engaged
        }
        // The chosen mode writes shapedL/shapedR, which the grit stage below reads.
        applyMode(
            heldL, heldR, appendL, appendR, shimmerL, shimmerR, granularWetL, granularWetR, fx,
            memoryAmount, memoryMutate, memoryDrift, memoryDecaySeconds, grainDensity,
        )
        // floorMod keeps the counter in 0 until 16 * sampleRate.
        modeCounter = (modeCounter + 1).floorMod(sampleRate * 16)
        // The gain runs from 1 to 5. Grit .25 with no mutation gives 2, and then .88 scaling and
        // tanh saturate the result.
        val gritGain = 1f + 4f * (grit + memoryMutate * memoryAmount * .2f).coerceIn(0f, 1f)
        outL = limiter(shapedL * gritGain * .88f); outR = limiter(shapedR * gritGain * .88f)
    }

    /**
     * Clears every buffer, write head, LFO phase and smoother, and the outputs. Buffer sizes stay
     * as sized for sampleRate.
     */
    fun panic() {
        delayL.fill(0f); delayR.fill(0f); reverbL.fill(0f); reverbR.fill(0f); grainL.fill(0f); grainR.fill(0f)
        chorusL.fill(0f); chorusR.fill(0f); phaserStateL.fill(0f); phaserStateR.fill(0f)
        delayWrite = 0; reverbWrite = 0; grainWrite = 0; chorusWrite = 0; chorusPhase = 0f; phaserPhase = 0f
        phaserFeedbackL = 0f; phaserFeedbackR = 0f
        toneL = 0f; toneR = 0f; lowCutL = 0f; lowCutR = 0f; freezeL = 0f; freezeR = 0f
        freezePrimed = false; modeCounter = 0; combL = 0f; combR = 0f; smearL = 0f
        smearR = 0f; tapeL = 0f; tapeR = 0f; shapedL = 0f; shapedR = 0f; darkL = 0f; darkR = 0f
        dynamicHoldL = 0f; dynamicHoldR = 0f; cellL = 0f; cellR = 0f; cellPrimed = false
        driftL = 0f; driftR = 0f; outL = 0f; outR = 0f
    }

    /**
     * Branches on fx.mode and writes both shapedL and shapedR in every branch. Most branches mix
     * the held signal with one or more wet parts, and some keep their own smoother across calls.
     */
    private fun applyMode(
        heldL: Float,
        heldR: Float,
        appendL: Float,
        appendR: Float,
        shimmerL: Float,
        shimmerR: Float,
        granularL: Float,
        granularR: Float,
        fx: FxState,
        memoryAmount: Float,
        memoryMutate: Float,
        memoryDrift: Float,
        memoryDecaySeconds: Float,
        grainDensity: Float,
    ) {
        // The sum of the delay, reverb and granular parts, used by the crossfeed modes.
        val wetHistoryL = appendL + shimmerL + granularL
        val wetHistoryR = appendR + shimmerR + granularR
        when (fx.mode) {
            FxMemoryMode.CleanDelay -> {
                shapedL = heldL * .86f + appendL * .42f; shapedR = heldR * .86f + appendR * .42f
            }
            FxMemoryMode.DarkPadReverb -> {
                val smooth = .018f + (1f - memoryAmount) * .025f
                darkL = follow(darkL, heldL * .42f + shimmerL * .75f + shimmerR * .08f, smooth)
                darkR = follow(darkR, heldR * .42f + shimmerR * .75f + shimmerL * .08f, smooth)
                shapedL = heldL * .46f + darkL * .78f; shapedR = heldR * .46f + darkR * .78f
            }
            FxMemoryMode.DynamicHoldReverb -> {
                val energy = (abs(heldL) + abs(heldR)).coerceIn(0f, 1f)
                val hold = (.008f + energy * (.06f + memoryMutate * .06f))
                dynamicHoldL = follow(dynamicHoldL, heldL + shimmerL * .5f, hold)
                dynamicHoldR = follow(dynamicHoldR, heldR + shimmerR * .5f, hold)
                val mix = .28f + memoryAmount * .45f
                shapedL = heldL * (1f - mix * .55f) + dynamicHoldL * mix + shimmerL * .2f
                shapedR = heldR * (1f - mix * .55f) + dynamicHoldR * mix + shimmerR * .2f
            }
            FxMemoryMode.ChanceDelay -> {
                // The tick length is sampleRate/4 at density 0 and sampleRate/12 at density 1,
                // which is 12000 or 4000 samples at 48000 Hz. The gate and sign are hashed once
                // per tick.
                val tick = (sampleRate / (4 + (grainDensity * 8).toInt())).coerceAtLeast(32)
                val index = modeCounter / tick
                val gate = deterministicUnit(index, 0x6d2b79) < .24f + memoryMutate * .58f
                val flip = if (deterministicUnit(index, 0x35a91d) < .5f) -1f else 1f
                // A closed gate gives a small negative repeat scaled by drift. The sign flip is
                // applied to the left output only.
                val repeatGain = if (gate) .72f + memoryAmount * .42f else -.1f * memoryDrift
                shapedL = heldL * .82f + appendR * repeatGain * flip
                shapedR = heldR * .82f + appendL * repeatGain
            }
            FxMemoryMode.XorCrusher -> {
                // Mutate 0 gives 34 levels, which is clamped to 32. Mutate 1 gives 6 levels, which
                // is the coarsest.
                val steps = (6f + (1f - memoryMutate) * 28f).toInt().coerceIn(4, 32)
                // The crossfeed sign alternates every 257 samples.
                val swap = if ((modeCounter / 257) % 2 == 0) 1f else -1f
                shapedL = quantize(heldL + .08f * wetHistoryR * swap, steps)
                shapedR = quantize(heldR - .08f * wetHistoryL * swap, steps)
            }
            FxMemoryMode.ClockDissolve -> {
                val tick = (sampleRate / (3 + (grainDensity * 9).toInt())).coerceAtLeast(64)
                val local = modeCounter % tick
                // Full level for the first fraction of each tick (.58 down to .34 with mutate),
                // then a floor of .22 to .57 set by memoryAmount.
                val gate = if (local < tick * (.58f - memoryMutate * .24f)) 1f else .22f + memoryAmount * .35f
                shapedL = heldL * gate; shapedR = heldR * gate
            }
            FxMemoryMode.ReverseReader -> {
                shapedL = heldL * .52f + granularR * (.78f + memoryAmount * .42f) - appendL * .08f
                shapedR = heldR * .52f + granularL * (.78f + memoryAmount * .42f) - appendR * .08f
            }
            FxMemoryMode.FreezeCell -> {
                val cellTick = (sampleRate / (2 + (grainDensity * 5).toInt())).coerceAtLeast(64)
                // Recapture on first use and at each tick boundary. In between, the cell eases
                // toward the granular signal with a time constant of memoryDecaySeconds *
                // sampleRate samples, for example 96000 at 2 s and 48000 Hz.
                if (!cellPrimed || modeCounter % cellTick == 0) {
                    cellL = boundedState(heldL + shimmerL * .35f); cellR = boundedState(heldR + shimmerR * .35f)
                    cellPrimed = true
                } else {
                    val retention = 1f - 1f / (sampleRate * memoryDecaySeconds).coerceAtLeast(1f)
                    cellL = boundedState(boundedState(cellL) * retention + (1f - retention) * granularL)
                    cellR = boundedState(boundedState(cellR) * retention + (1f - retention) * granularR)
                }
                shapedL = heldL * (.58f - memoryAmount * .28f) + cellL * (.42f + memoryAmount * .5f)
                shapedR = heldR * (.58f - memoryAmount * .28f) + cellR * (.42f + memoryAmount * .5f)
            }
            FxMemoryMode.TapeReplayer -> {
                // Slow sine modulation. At .00021 radians per sample one cycle takes about 29920
                // samples, roughly 0.62 s at 48000 Hz.
                val stretch = sin(modeCounter * (.00021f + memoryDrift * .00032f))
                val drive = 1.05f + memoryMutate * 1.15f
                // tanh drive saturates, then a .18 one-pole softens the result.
                tapeL = follow(tapeL, tanh((heldL + stretch * wetHistoryR * .08f) * drive), .18f)
                tapeR = follow(tapeR, tanh((heldR - stretch * wetHistoryL * .08f) * drive), .18f)
                shapedL = tapeL; shapedR = tapeR
            }
            FxMemoryMode.RhythmSlicer -> {
                // Eight slices per second, with four gate levels inside each slice. At 48000 Hz a
                // slice is 6000 samples.
                val tick = (sampleRate / 8).coerceAtLeast(64)
                val phase = (modeCounter % tick).toFloat() / tick
                val gate = when {
                    phase < .34f -> 1f
                    phase < .52f -> .32f + memoryAmount * .28f
                    phase < .7f -> .72f
                    else -> .18f + memoryMutate * .3f
                }
                shapedL = heldL * gate; shapedR = heldR * gate
            }
            FxMemoryMode.GrainCloud -> {
                val cloudRate = .0007f + grainDensity * .0011f
                // bloom swings between .52 and 1.
                val bloom = .76f + .24f * sin(modeCounter * cloudRate)
                val cloudGain = bloom * (.92f + memoryMutate * .34f)
                shapedL = heldL * .5f + granularL * cloudGain + granularR * .18f
                shapedR = heldR * .5f + granularR * cloudGain + granularL * .18f
            }
            FxMemoryMode.DriftMemory -> {
                // More drift means slower smoothing: .0095 at drift 0 and .0015 at drift 1.
                val driftSmooth = .0015f + (1f - memoryDrift) * .008f
                driftL = follow(driftL, heldL + granularR * .3f, driftSmooth)
                driftR = follow(driftR, heldR + granularL * .3f, driftSmooth)
                val sway = sin(modeCounter * (.00011f + memoryDrift * .00018f))
                shapedL = heldL * .5f + driftL * (.65f + memoryAmount * .25f) + driftR * sway * .08f
                shapedR = heldR * .5f + driftR * (.65f + memoryAmount * .25f) - driftL * sway * .08f
            }
            FxMemoryMode.CombCathedral -> {
                combL = boundedState(combL); combR = boundedState(combR)
                val feedback = (.38f + memoryAmount * .44f).coerceIn(0f, .86f)
                // The channels feed each other, so the comb loop crosses L and R. Feedback of at
                // most .82 times .72 keeps the loop gain below one.
                val nextL = (heldL + combR * feedback) * .72f; val nextR = (heldR + combL * feedback) * .72f
                combL = follow(combL, nextL, .1f + memoryDrift * .08f); combR = follow(combR, nextR, .1f + memoryDrift * .08f)
                shapedL = heldL * .64f + combL * .46f; shapedR = heldR * .64f + combR * .46f
            }
            FxMemoryMode.SpectralSmear -> {
                val smooth = .035f + memoryAmount * .13f
                smearL = follow(smearL, heldL + wetHistoryR * (.12f + memoryDrift * .16f), smooth)
                smearR = follow(smearR, heldR + wetHistoryL * (.12f + memoryDrift * .16f), smooth)
                // Each side adds a share of the other channel's difference from its own smoothed
                // value.
                shapedL = smearL + (heldR - smearR) * .22f; shapedR = smearR + (heldL - smearL) * .22f
            }
            FxMemoryMode.ChorusOrbit -> applyChorusOrbit(heldL, heldR, memoryAmount, memoryMutate, memoryDrift)
            FxMemoryMode.AllPassPhaser -> applyAllPassPhaser(heldL, heldR, memoryAmount, memoryMutate, memoryDrift)
        }
    }

    private fun applyChorusOrbit(
        heldL: Float,
        heldR: Float,
        amount: Float,
        mutate: Float,
        drift: Float,
    ) {
        // Clamping also turns a NaN phase into 0 before it reaches sin.
        chorusPhase = chorusPhase.finiteCoerceIn(0f, TWO_PI)
        val lfoL = sin(chorusPhase); val lfoR = sin(chorusPhase + QUARTER_CYCLE)
        // The base is 11 to 16 ms and the depth 2.5 to 7 ms, so the modulated delay ranges from 4
        // to 23 ms before sample clamping.
        val baseMs = 11f + amount * 5f; val depthMs = 2.5f + drift * 4.5f
        val samplesPerMs = sampleRate / 1000f
        val delayL = ((baseMs + lfoL * depthMs) * samplesPerMs).coerceIn(1f, chorusL.size - 2f)
        val delayR = ((baseMs + lfoR * depthMs) * samplesPerMs).coerceIn(1f, chorusR.size - 2f)
        // Read before write, so the slot at chorusWrite still holds the oldest sample.
        val wetL = readChorusDelay(chorusL, delayL); val wetR = readChorusDelay(chorusR, delayR)
        // The wet signal feeds back into the opposite channel, capped at .58.
        val feedback = (.1f + amount * .42f + mutate * .08f).coerceIn(0f, .58f)
        chorusL[chorusWrite] = boundedSample(heldL + wetR * feedback); chorusR[chorusWrite] = boundedSample(heldR + wetL * feedback)
        chorusWrite = (chorusWrite + 1).let { if (it == chorusL.size) 0 else it }
        val wetAmount = (.34f + amount * .42f).coerceIn(0f, .72f)
        val cross = .08f + mutate * .12f
        shapedL = heldL * (1f - wetAmount * .45f) + wetL * wetAmount + wetR * cross
        shapedR = heldR * (1f - wetAmount * .45f) + wetR * wetAmount + wetL * cross
        val rate = .14f + drift * .22f
        // The LFO runs at .14 to .36 Hz, advanced once per sample.
        chorusPhase += TWO_PI * rate / sampleRate.coerceAtLeast(1)
        if (chorusPhase >= TWO_PI) chorusPhase -= TWO_PI
    }

    /**
     * Fractional read behind chorusWrite with linear interpolation. With write 10 and delay 3.25
     * the read point is 6.75, which blends slots 6 and 7 with weight .75 on slot 7.
     */
    private fun readChorusDelay(buffer: FloatArray, delaySamples: Float): Float {
        var read = chorusWrite - delaySamples
        if (read < 0f) read += buffer.size
        if (read >= buffer.size) read -= buffer.size
        val first = read.toInt()
        val second = if (first + 1 == buffer.size) 0 else first + 1
        val fraction = read - first
        val a = readState(buffer, first)
        val b = readState(buffer, second)
        return a + (b - a) * fraction
    }

    /**
     * Six first-order all-pass stages in series, with their coefficient swept by the LFO and the
     * previous output subtracted at the input as feedback. The output is mixed with the held
     * signal.
     */
    private fun applyAllPassPhaser(
        heldL: Float,
        heldR: Float,
        amount: Float,
        mutate: Float,
        drift: Float,
    ) {
        phaserPhase = phaserPhase.finiteCoerceIn(0f, TWO_PI)
        val lfoL = sin(phaserPhase); val lfoR = sin(phaserPhase + QUARTER_CYCLE)
        val sweep = .22f + amount * .18f
        val aL = (.46f + lfoL * sweep).coerceIn(.08f, .82f)
        val aR = (.46f + lfoR * sweep).coerceIn(.08f, .82f)
        val feedback = (.08f + mutate * .48f).coerceIn(0f, .56f)
        var xL = boundedSample(heldL - boundedSample(phaserFeedbackL) * feedback)
        var xR = boundedSample(heldR - boundedSample(phaserFeedbackR) * feedback)
        for (stage in 0 until PHASER_STAGES) {
            // For each stage, y = s - a*x and the new state is a*y + x, and y becomes the next
            // stage's input.
            val yL = boundedState(phaserStateL[stage]) - aL * xL
            val yR = boundedState(phaserStateR[stage]) - aR * xR
            phaserStateL[stage] = boundedState(aL * yL + xL); phaserStateR[stage] = boundedState(aR * yR + xR)
            xL = yL; xR = yR
        }
        phaserFeedbackL = boundedSample(xL); phaserFeedbackR = boundedSample(xR)
        val wet = (.38f + amount * .44f).coerceIn(0f, .76f)
        shapedL = heldL * (1f - wet) + xL * wet; shapedR = heldR * (1f - wet) + xR * wet
        val rate = .08f + drift * .28f
        phaserPhase += TWO_PI * rate / sampleRate.coerceAtLeast(1)
        if (phaserPhase >= TWO_PI) phaserPhase -= TWO_PI
    }

    /**
     * Rounds to a grid of 1/steps. For example, .37 with 8 steps gives round(2.96)/8 = .375.
     */
    private fun quantize(value: Float, steps: Int): Float = round(value * steps) / steps
    /**
     * Integer multiply wraps on overflow, the xor folds the high bits down, and the low 16 bits
     * divided by 65535 give 0..1. The same index and salt always give the same value, and
     * different salts give separate choices for one index.
     */
    private fun deterministicUnit(index: Int, salt: Int): Float {
        val hashed = index * 1103515245 + salt; val mixed = (hashed xor (hashed ushr 16)) and 0xffff
        return mixed / 65535f
    }
    /**
     * Soft clip into (-1, 1). NaN and infinities give 0.
     */
    private fun limiter(value: Float): Float = if (value.isFinite()) tanh(value) else 0f
    /**
     * The fallback defaults to the range minimum.
     */
    private fun Float.finiteCoerceIn(min: Float, max: Float, fallback: Float = min): Float =
        if (isFinite()) coerceIn(min, max) else fallback
    /**
     * Audio buffers are held to ±4, with non-finite values replaced by 0.
     */
    private fun boundedSample(value: Float): Float = value.finiteCoerceIn(-BUFFER_LIMIT, BUFFER_LIMIT, 0f)
    private fun boundedState(value: Float): Float = value.finiteCoerceIn(-STATE_LIMIT, STATE_LIMIT, 0f)
    /**
     * A one-pole smoother: coefficient 0 holds, 1 jumps to the target, and state 0 toward target 1
     * at .1 gives .1. Both input and output state are clamped to ±32.
     */
    private fun follow(state: Float, target: Float, coefficient: Float): Float {
        val safeState = boundedState(state)
        return boundedState(safeState + (target - safeState) * coefficient)
    }
    /**
     * Repairs an out-of-range or non-finite slot in place, so bad values do not keep circulating
     * in a feedback buffer.
     */
    private fun readState(buffer: FloatArray, index: Int): Float {
        val raw = buffer[index]
        val safe = boundedSample(raw)
        if (safe != raw) buffer[index] = safe
        return safe
    }

    private companion object {
        const val BUFFER_LIMIT = 4f
        const val STATE_LIMIT = 32f
        const val PHASER_STAGES = 6
        const val TWO_PI = (Math.PI * 2.0).toFloat()
        const val QUARTER_CYCLE = (Math.PI / 2.0).toFloat()
    }
}

/**
 * The result stays non-negative for a positive divisor. For example, -5 floorMod 4 gives (-1 + 4)
 * % 4 = 3.
 */
internal fun Int.floorMod(other: Int): Int = ((this % other) + other) % other
