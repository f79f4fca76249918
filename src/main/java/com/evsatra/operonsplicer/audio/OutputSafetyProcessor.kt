/*
 * Makes a stereo stream safe one frame at a time. Each sample is clamped and DC-blocked, then
 * scaled by a smoothed gain taken from a sliding mean-power window. It is then delayed by
 * latencyFrames while a running-maximum queue looks at the peaks still inside the delay, so the
 * limiter gain has already dropped by the time a loud sample comes out. Callers read outL and outR
 * after each process call.
 */
package com.evsatra.operonsplicer.audio

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.sqrt

/** Output safety stages: DC blocking, RMS limiting and a look-ahead peak limiter. */
class OutputSafetyProcessor(sampleRate: Int) {
    init {
        require(sampleRate > 0)
    }

    /**
     * At 48000 Hz this gives 240 frames. The delay lines hold one more slot than that, and the
     * peak queue holds two more, so a full queue never makes head equal tail.
     */
    val latencyFrames: Int = maxOf(1, (sampleRate * 0.005).toInt())
    private val delayL = FloatArray(latencyFrames + 1)
    private val delayR = FloatArray(latencyFrames + 1)
    private val peaks = FloatArray(latencyFrames + 2)
    private val peakTimes = LongArray(peaks.size)
    private val powerWindow = FloatArray(maxOf(1, (sampleRate * 0.4).toInt()))
    private var inputL = 0f
    private var inputR = 0f
    private var dcL = 0f
    private var dcR = 0f
    private var powerSum = 0.0
    private var powerWrite = 0
    private var delayWrite = 0
    private var peakHead = 0
    private var peakTail = 0
    private var clock = 0L
    private var rmsGain = 1f
    private var peakGain = 1f

    /**
     * This is the pole of a one-pole high-pass filter (y = x - xPrev + pole * yPrev) with its
     * corner at 10 Hz.
     */
    private val dcPole = exp(-2.0 * PI * 10.0 / sampleRate).toFloat()
    private val rmsAttack = exp(-1.0 / (sampleRate * 0.03)).toFloat()
    private val rmsRelease = exp(-1.0 / (sampleRate * 0.5)).toFloat()
    private val peakRelease = exp(-1.0 / (sampleRate * 0.1)).toFloat()

    var outL: Float = 0f
        private set
    var outR: Float = 0f
        private set

    fun process(left: Float, right: Float) {
        // A non-finite sample becomes silence, and that channel's filter history is cleared so the
        // NaN or infinity cannot stay in dcL or inputL.
        val l = if (left.isFinite()) left.coerceIn(-16f, 16f) else 0f.also {
            inputL = 0f
            dcL = 0f
        }
        val r = if (right.isFinite()) right.coerceIn(-16f, 16f) else 0f.also {
            inputR = 0f
            dcR = 0f
        }
        dcL = l - inputL + dcPole * dcL
        dcR = r - inputR + dcPole * dcR
        inputL = l
        inputR = r

        val instantPower = maxOf(dcL * dcL, dcR * dcR)
        // The clamp at zero absorbs rounding drift from adding and subtracting powers over a long
        // run.
        powerSum = (powerSum + instantPower - powerWindow[powerWrite]).coerceAtLeast(0.0)
        powerWindow[powerWrite] = instantPower
        powerWrite = (powerWrite + 1) % powerWindow.size
        val meanPower = powerSum / powerWindow.size
        // With a mean power of 0.25, the target is sqrt(0.0631 / 0.25), about 0.50. The gain moves
        // toward it with the 30 ms attack when falling and the 500 ms release when rising.
        val rmsTarget = if (meanPower > RMS_POWER_CEILING) sqrt(RMS_POWER_CEILING / meanPower).toFloat() else 1f
        val rmsCoeff = if (rmsTarget < rmsGain) rmsAttack else rmsRelease
        rmsGain = (rmsTarget + (rmsGain - rmsTarget) * rmsCoeff).coerceIn(0f, 1f)

        val directL = dcL * rmsGain
        val directR = dcR * rmsGain
        delayL[delayWrite] = directL
        delayR[delayWrite] = directR
        // Peaks older than latencyFrames are dropped, so the head covers exactly the delayed
        // sample and every sample written after it.
        while (peakHead != peakTail && peakTimes[peakHead] < clock - latencyFrames) {
            peakHead = (peakHead + 1) % peaks.size
        }
        val instantPeak = maxOf(abs(directL), abs(directR))
        // Smaller or equal entries are dropped from the back, so values decrease from head to tail
        // and the head always holds the window maximum.
        while (peakHead != peakTail) {
            val last = (peakTail + peaks.size - 1) % peaks.size
            if (peaks[last] > instantPeak) break
            peakTail = last
        }
        peaks[peakTail] = instantPeak
        peakTimes[peakTail] = clock
        peakTail = (peakTail + 1) % peaks.size

        val target = if (peaks[peakHead] > PEAK_CEILING) PEAK_CEILING / peaks[peakHead] else 1f
        // The gain drops at once to the target, but it recovers toward 1 only at the 100 ms
        // release rate, and never rises above the target.
        peakGain = if (target < peakGain) target else minOf(target, 1f - (1f - peakGain) * peakRelease)
        // The slot after the write position holds the sample written latencyFrames frames earlier.
        val delayed = (delayWrite + 1) % delayL.size
        outL = delayL[delayed] * peakGain
        outR = delayR[delayed] * peakGain
        delayWrite = delayed
        ++clock
    }

    fun reset() {
        delayL.fill(0f)
        delayR.fill(0f)
        powerWindow.fill(0f)
        inputL = 0f
        inputR = 0f
        dcL = 0f
        dcR = 0f
        powerSum = 0.0
        powerWrite = 0
        delayWrite = 0
        peakHead = 0
        peakTail = 0
        clock = 0L
        rmsGain = 1f
        peakGain = 1f
        outL = 0f
        outR = 0f
    }

    companion object {
        const val PEAK_CEILING = 0.8912509f
        const val RMS_POWER_CEILING = 0.06309573444801933
    }
}
