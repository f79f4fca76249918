/*
 * Renders a variant into a 16-bit stereo PCM WAV stream, either as one mix or as one stream per
 * lane stem. `write` sanitizes the variant, optionally strips its effects, and derives the frame
 * count from tempo, beats and an optional tail. It writes the header first, then pulls audio from
 * `VariantAudioRenderer` in blocks. It drops the renderer's leading latency frames and encodes
 * each block with a linear fade over the end of the tail. `writeStems` calls `write` once per stem
 * variant, on a stream it opens and then closes.
 */
package com.evsatra.operonsplicer.audio

import com.evsatra.operonsplicer.presets.FxMemoryMode
import com.evsatra.operonsplicer.presets.VariantState
import java.io.OutputStream
import kotlin.math.roundToInt

/**
 * `checkpoint` runs before the header, at the start of each block, before each PCM write and
 * around the final flush, so an exception it throws stops the export between these steps.
 */
class WavClipRenderer(
    private val sampleRate: Int = 48_000,
    private val blockFrames: Int = 256,
    private val checkpoint: () -> Unit = {},
) {
    init {
        require(sampleRate in 1..384_000) { "Sample rate must be between 1 and 384000 Hz" }
        require(blockFrames in 1..65_536) { "Block size must be between 1 and 65536 frames" }
    }

    fun write(
        variant: VariantState,
        beats: Int,
        output: OutputStream,
        options: ClipExportOptions = ClipExportOptions(),
    ): ClipRenderInfo {
        require(beats in SUPPORTED_CLIP_BEATS) { "Unsupported clip length: $beats beats" }
        require(options.target == ClipExportTarget.Mix) { "Use writeStems for lane stems" }
        val renderState = renderState(variant, options.processing)
        // At 120 bpm, 4 beats and 48 kHz, this is 0.5 s per beat, so 96000 frames.
        val musicalFrameCount = framesForBeats(renderState.transport.bpm, beats)
        // With a tail of 2.0 seconds at 48 kHz, the tail is 96000 frames.
        val tailFrameCount = if (options.length == ClipExportLength.IncludeTail) {
            (sampleRate.toDouble() * options.tailSeconds).roundToInt()
        } else {
            0
        }
        val frameCount = musicalFrameCount + tailFrameCount
        // Each frame holds 2 channels of 2 bytes, so 192000 frames need 768000 data bytes.
        val dataByteCount = frameCount * CHANNEL_COUNT * BYTES_PER_SAMPLE
        checkpoint()
        // The header goes out before any audio, so every size is fixed here, and the check after
        // the loop confirms that the promised frame count was actually written.
        writeWavHeader(output = output, frameCount = frameCount, dataByteCount = dataByteCount)

        val renderer = VariantAudioRenderer(sampleRate = sampleRate)
        val latencyFrames = renderer.latencyFrames
        require(latencyFrames >= 0) { "Renderer latency must not be negative" }
        val renderedSamples = FloatArray(blockFrames * CHANNEL_COUNT)
        val pcmBlock = ByteArray(blockFrames * CHANNEL_COUNT * BYTES_PER_SAMPLE)
        // The fade is the tail length capped at 0.1 s, which is 4800 frames at 48 kHz. Without a
        // tail it is 0, so the musical part is never faded.
        val fadeFrameCount = minOf(
            tailFrameCount,
            (sampleRate * 0.1).roundToInt().coerceAtLeast(1),
        )
        var writtenFrames = 0

        var renderedFrame = 0L
        // Rendering `latencyFrames` extra frames makes up for the frames dropped at the start, so
        // the written total can match `frameCount`.
        val totalRenderedFrames = frameCount.toLong() + latencyFrames
        while (renderedFrame < totalRenderedFrames) {
            checkpoint()
            val sequenceEnabled = renderedFrame < musicalFrameCount
            // While the sequence is running, a block stops at `musicalFrameCount`, so no block
            // straddles the point where the sequence is switched off.
            val blockEnd = if (sequenceEnabled) musicalFrameCount.toLong() else totalRenderedFrames
            val framesToRender = minOf(
                blockFrames.toLong(),
                blockEnd - renderedFrame,
            ).toInt()
            renderer.renderInto(
                output = renderedSamples,
                frames = framesToRender,
                variant = renderState,
                sequenceEnabled = sequenceEnabled,
            )

            // Frames still inside the renderer latency are rendered but not written.
            val sourceOffset = (latencyFrames - renderedFrame)
                .coerceIn(0L, framesToRender.toLong())
                .toInt()
            // With 100 latency frames and a 256-frame first block, the offset is 100 and 156
            // frames are written; every later block has offset 0.
            val framesToWrite = framesToRender - sourceOffset
            if (framesToWrite > 0) {
                // `startLoopFrame` is the count of frames already written, so the fade is placed
                // by output position rather than by rendered position.
                val pcmByteCount = encodePcm16(
                    input = renderedSamples,
                    offsetFrames = sourceOffset,
                    frames = framesToWrite,
                    output = pcmBlock,
                    startLoopFrame = writtenFrames,
                    loopFrameCount = frameCount,
                    fadeFrameCount = fadeFrameCount,
                )
                checkpoint()
                output.write(pcmBlock, 0, pcmByteCount)
                writtenFrames += framesToWrite
            }
            renderedFrame += framesToRender
        }
        // Throws if the latency skipping and the block sizes did not add up to exactly
        // `frameCount` written frames.
        check(writtenFrames == frameCount) { "Incomplete clip render" }
        checkpoint()
        output.flush()
        checkpoint()

        return ClipRenderInfo(
            beats = beats,
            sampleRate = sampleRate,
            frameCount = frameCount,
            dataBytes = dataByteCount,
            musicalFrameCount = musicalFrameCount,
            tailFrameCount = tailFrameCount,
        )
    }

    fun writeStems(
        variant: VariantState,
        beats: Int,
        options: ClipExportOptions = ClipExportOptions(target = ClipExportTarget.LaneStems),
        openOutput: (String) -> OutputStream,
    ): List<ClipRenderInfo> {
        require(beats in SUPPORTED_CLIP_BEATS) { "Unsupported clip length: $beats beats" }
        // Each stem is written with target `Mix`, because `write` rejects every other target. A
        // null suffix throws before any stream is opened, and `use` closes the stream even when
        // `write` throws.
        return clipExportVariants(variant, ClipExportTarget.LaneStems).map { (filenameSuffix, stemVariant) ->
            checkpoint()
            requireNotNull(filenameSuffix).let { suffix ->
                openOutput(suffix).use { output ->
                    write(
                        variant = stemVariant,
                        beats = beats,
                        output = output,
                        options = options.copy(target = ClipExportTarget.Mix),
                    )
                }
            }
        }
    }

    fun framesForBeats(bpm: Float, beats: Int): Int {
        require(beats in SUPPORTED_CLIP_BEATS) { "Unsupported clip length: $beats beats" }
        // A non-finite tempo falls back to 120, and finite tempos are clamped, so 300 becomes 240
        // and 20 becomes 40.
        val safeBpm = if (bpm.isFinite()) bpm.coerceIn(40f, 240f) else 120f
        val secondsPerBeat = 60.0 / safeBpm
        // The result is at least one frame, so the musical part is never empty.
        return (sampleRate * secondsPerBeat * beats)
            .roundToInt()
            .coerceAtLeast(1)
    }

    private fun renderState(
        variant: VariantState,
        processing: ClipExportProcessing,
    ): VariantState {
        // Both paths start from the sanitized copy; the processed path returns it unchanged.
        val sanitized = variant.sanitized()
        if (processing == ClipExportProcessing.Processed) return sanitized
        // Unprocessed exports zero each lane's send and switch off the master effects.
        return sanitized.copy(
            lanes = sanitized.lanes.map { lane -> lane.copy(fxSend = 0f) },
            fx = sanitized.fx.copy(
                reverbMix = 0f,
                delayMix = 0f,
                freeze = false,
                delayFeedback = 0f,
                memoryAmount = 0f,
                freezeAmount = 0f,
                grit = 0f,
                mode = FxMemoryMode.CleanDelay,
            ),
        )
    }

    private fun encodePcm16(
        input: FloatArray,
        offsetFrames: Int,
        frames: Int,
        output: ByteArray,
        startLoopFrame: Int,
        loopFrameCount: Int,
        fadeFrameCount: Int,
    ): Int {
        val sampleCount = frames * CHANNEL_COUNT
        for (index in 0 until sampleCount) {
            val globalFrame = startLoopFrame + index / CHANNEL_COUNT
            // The gain falls linearly to 0 on the last frame. With a fade of 4800 frames and a
            // length of 196000, frame 191200 gets (195999-191200)/4799 = 1.0 and frame 195999 gets
            // 0. A one-frame fade simply silences that last frame.
            val gain = if (fadeFrameCount > 0 && globalFrame >= loopFrameCount - fadeFrameCount) {
                if (fadeFrameCount == 1) 0f
                else (loopFrameCount - 1 - globalFrame).toFloat() / (fadeFrameCount - 1).toFloat()
            } else {
                1f
            }
            // The sample is clamped to [-1, 1] before scaling, so -1 maps to -32767 rather than to
            // `Short.MIN_VALUE`.
            val sample = (input[offsetFrames * CHANNEL_COUNT + index] * gain)
                .coerceIn(-1f, 1f)
            val pcm = (sample * Short.MAX_VALUE)
                .roundToInt()
                .coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
            // The low byte comes first, as little-endian WAV PCM requires.
            output[index * 2] = (pcm and 0xff).toByte()
            output[index * 2 + 1] = ((pcm ushr 8) and 0xff).toByte()
        }
        return sampleCount * BYTES_PER_SAMPLE
    }

    private fun writeWavHeader(output: OutputStream, frameCount: Int, dataByteCount: Int) {
        // At 48 kHz this is 192000 bytes per second, and each frame is 4 bytes.
        val byteRate = sampleRate * CHANNEL_COUNT * BYTES_PER_SAMPLE
        val blockAlign = CHANNEL_COUNT * BYTES_PER_SAMPLE
        output.writeAscii("RIFF")
        // The RIFF size counts everything after this field: the 4-byte "WAVE" tag, the 24-byte fmt
        // chunk, the 8-byte data chunk header, and the data itself.
        output.writeLittleEndianInt(36 + dataByteCount)
        output.writeAscii("WAVE")
        output.writeAscii("fmt ")
        // The fmt chunk body is 16 bytes for plain PCM.
        output.writeLittleEndianInt(16)
        output.writeLittleEndianShort(1) // PCM integer samples.
        output.writeLittleEndianShort(CHANNEL_COUNT)
        output.writeLittleEndianInt(sampleRate)
        output.writeLittleEndianInt(byteRate)
        output.writeLittleEndianShort(blockAlign)
        output.writeLittleEndianShort(BITS_PER_SAMPLE)
        output.writeAscii("data")
        // Recomputed from `frameCount`, this equals the `dataByteCount` passed in.
        output.writeLittleEndianInt(frameCount * CHANNEL_COUNT * BYTES_PER_SAMPLE)
    }

    private fun OutputStream.writeAscii(value: String) {
        write(value.toByteArray(Charsets.US_ASCII))
    }

    // Bytes go out least significant first, and `OutputStream.write(Int)` keeps only the low 8
    // bits of each value.
    private fun OutputStream.writeLittleEndianInt(value: Int) {
        write(value and 0xff)
        write((value ushr 8) and 0xff)
        write((value ushr 16) and 0xff)
        write((value ushr 24) and 0xff)
    }

    private fun OutputStream.writeLittleEndianShort(value: Int) {
        write(value and 0xff)
        write((value ushr 8) and 0xff)
    }

    private companion object {
        const val CHANNEL_COUNT = 2
        const val BITS_PER_SAMPLE = 16
        const val BYTES_PER_SAMPLE = BITS_PER_SAMPLE / 8
    }
}
