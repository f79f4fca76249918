/*
 * Stand-in for the device's audio output under Robolectric, the host that runs this app here.
 * Robolectric's AudioTrack accepts no float data (its write returns 0), so this shadow, registered
 * for every run in robolectric.properties, takes the interleaved stereo floats the app writes,
 * paces them like a 48 kHz output device and counts frames and the peak level for the launcher
 * and the tests.
 */
package com.evsatra.operonsplicer.stubs

import android.media.AudioTrack
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack
import kotlin.math.abs

@Implements(AudioTrack::class)
class PacedAudioTrack : ShadowAudioTrack() {
    private var startNanos = 0L
    private var framesWritten = 0L

    @Implementation
    protected fun native_write_float(data: FloatArray, offset: Int, size: Int, format: Int, isBlocking: Boolean): Int {
        var peak = 0f
        for (index in offset until offset + size) peak = maxOf(peak, abs(data[index]))
        AudioOutput.record(size / CHANNELS, peak)
        if (startNanos == 0L) startNanos = System.nanoTime()
        framesWritten += size / CHANNELS
        // A blocking write returns once the device would have room: at most BUFFER_FRAMES ahead.
        val aheadNanos = (framesWritten - BUFFER_FRAMES) * 1_000_000_000L / SAMPLE_RATE - (System.nanoTime() - startNanos)
        if (isBlocking && aheadNanos > 0) Thread.sleep(aheadNanos / 1_000_000L, (aheadNanos % 1_000_000L).toInt())
        return size
    }

    private companion object {
        const val CHANNELS = 2
        const val SAMPLE_RATE = 48_000L
        const val BUFFER_FRAMES = 1_024L
    }
}

/** What reached the audio output since the last reset. */
object AudioOutput {
    @Volatile var frames = 0L
        private set
    @Volatile var peak = 0f
        private set

    @Synchronized
    fun record(frameCount: Int, blockPeak: Float) {
        frames += frameCount
        peak = maxOf(peak, blockPeak)
    }

    @Synchronized
    fun reset() {
        frames = 0L
        peak = 0f
    }
}
