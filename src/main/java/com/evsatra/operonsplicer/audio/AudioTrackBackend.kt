/*
 * Plays rendered audio through a stereo float AudioTrack on its own audio-priority thread. Callers
 * pass variant snapshots and panic requests through atomics, and the render loop reads both once
 * per block before rendering the block and writing it to the track. start launches the loop, stop
 * clears the running flag and waits for the thread, and the loop releases the track when it exits.
 * Status changes, failures included, are published through a StateFlow.
 */
package com.evsatra.operonsplicer.audio

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Process
import com.evsatra.operonsplicer.presets.VariantState
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AudioTrackBackend : AudioBackend {
    /**
     * Read once per block, so a submitted variant takes effect at the next 256-frame boundary,
     * about 5.3 ms at 48000 Hz.
     */
    private val snapshot = AtomicReference(VariantState.default())
    private val running = AtomicBoolean(false)
    /**
     * Consumed with getAndSet, so several panic calls between two blocks cause one renderer panic.
     */
    private val panicRequested = AtomicBoolean(false)
    private var audioTrack: AudioTrack? = null
    @Volatile private var renderThread: Thread? = null

    private val _status = MutableStateFlow(AudioStatus())
    override val status: StateFlow<AudioStatus> = _status.asStateFlow()

    override fun submitSnapshot(variant: VariantState) {
        snapshot.set(variant.sanitized())
    }

    override fun start() {
        // Only one caller can start a thread until running is cleared again by stop or by the
        // exiting thread.
        if (!running.compareAndSet(false, true)) return
        Thread(::renderLoop, "OperonSplicerAudio").also { renderThread = it }.start()
    }

    override fun stop() {
        running.set(false)
        // Pauses output before waiting; any exception from the track is ignored.
        runCatching { audioTrack?.pause() }
        val thread = renderThread
        if (thread != null && thread != Thread.currentThread()) {
            // Waits up to 250 ms; if the thread is still alive, the track is flushed and released
            // and a second 250 ms wait follows, so stop can block for about 500 ms.
            thread.join(250)
            if (thread.isAlive) {
                runCatching { audioTrack?.flush() }
                runCatching { audioTrack?.release() }
                thread.join(250)
            }
            // A thread that outlives both waits stays recorded, so its finally block still finds
            // itself current and clears running.
            if (!thread.isAlive) renderThread = null
        } else {
            // Covers no thread, or stop called on the render thread, which cannot join itself.
            renderThread = null
        }
        _status.value = _status.value.copy(isRunning = false, message = "Stopped")
    }

    override fun panic() {
        panicRequested.set(true)
    }

    private fun takePanicRequest(): Boolean = panicRequested.getAndSet(false)

    private fun renderLoop() {
        val sampleRate = 48000
        val blockFrames = 256
        var track: AudioTrack? = null
        try {
            Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO)
            val renderer = VariantAudioRenderer(sampleRate)
            // Interleaved stereo: 256 frames times 2 channels gives 512 floats.
            val block = FloatArray(blockFrames * 2)
            val minBufferSizeBytes = AudioTrack.getMinBufferSize(
                sampleRate,
                AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_FLOAT
            )
            // At least 256 × 2 channels × 4 bytes × 4 = 8192 bytes, room for four blocks, or the
            // platform minimum if larger.
            val bufferSizeBytes = maxOf(minBufferSizeBytes, blockFrames * 2 * 4 * 4)
            track = AudioTrack.Builder()
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build()
                )
                .setAudioFormat(
                    AudioFormat.Builder()
                        .setSampleRate(sampleRate)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                        .setEncoding(AudioFormat.ENCODING_PCM_FLOAT)
                        .build()
                )
                .setBufferSizeInBytes(bufferSizeBytes)
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build()
            audioTrack = track
            track.play()
            _status.value = AudioStatus(
                isRunning = true,
                sampleRate = sampleRate,
                bufferSizeFrames = blockFrames,
                message = "Running"
            )
            var emptyWrites = 0
            while (running.get()) {
                if (takePanicRequest()) renderer.panic()
                renderer.renderInto(block, blockFrames, snapshot.get())
                var offset = 0
                // Keep writing until the whole block is queued; give up after repeated zero-length writes.
                while (offset < block.size && running.get()) {
                    // Offset and length count floats; a partial write advances offset and the loop
                    // queues the rest.
                    val written = track.write(
                        block,
                        offset,
                        block.size - offset,
                        AudioTrack.WRITE_BLOCKING
                    )
                    if (written < 0) {
                        throw IllegalStateException("Audio output failed ($written)")
                    }
                    // emptyWrites counts consecutive zero-length writes, even across blocks, and
                    // resets on any progress.
                    if (written == 0) {
                        emptyWrites += 1
                        if (emptyWrites >= MAX_EMPTY_WRITES) {
                            throw IllegalStateException("Audio output stopped accepting data")
                        }
                        Thread.yield()
                    } else {
                        offset += written
                        emptyWrites = 0
                    }
                }
            }
        } catch (error: Exception) {
            // Reports the exception message, or the class name when the message is null.
            _status.value = AudioStatus(
                isRunning = false,
                sampleRate = sampleRate,
                bufferSizeFrames = blockFrames,
                message = "Audio stopped: ${error.message ?: error.javaClass.simpleName}"
            )
        } finally {
            // Always frees the track, and clears running so start() can work again after a
            // failure. A thread that a newer start() has replaced leaves both to the new thread.
            runCatching { track?.stop() }
            runCatching { track?.release() }
            // Leaves a newer thread's track in the shared field untouched.
            if (audioTrack === track) audioTrack = null
            if (renderThread === Thread.currentThread()) running.set(false)
        }
    }

    private companion object {
        /**
         * The count of consecutive zero-length writes at which output is treated as failed.
         */
        const val MAX_EMPTY_WRITES = 8
    }
}
