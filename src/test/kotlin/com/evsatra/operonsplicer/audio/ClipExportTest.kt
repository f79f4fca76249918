/*
 * Tests clip export in three parts: clipExportRequests turns options into named requests,
 * ClipExportTransaction renders every file before publishing and rolls back newest first on
 * failure, and WavClipRenderer writes 16-bit stereo PCM WAV. The renderer runs at 8000 Hz, so 4
 * beats at 120 bpm last 2 s, or 16000 frames. Each frame is 4 bytes (2 channels × 2 bytes) after a
 * 44-byte header.
 */
package com.evsatra.operonsplicer.audio

import com.evsatra.operonsplicer.presets.VariantState
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ClipExportTest {
    private val variant = VariantState()
    /**
     * Every lane is muted here. It is used where only file layout, sizes and call order matter.
     */
    private val silent = variant.copy(lanes = variant.lanes.map { it.copy(muted = true) })
    private val renderer = WavClipRenderer(sampleRate = 8_000) // 4 beats at 120 bpm = 16000 frames
    /**
     * The LaneStems target produces one request per lane. renderer.write refuses this target when
     * called directly (see the validation test).
     */
    private val stemOptions = ClipExportOptions(target = ClipExportTarget.LaneStems)

    /**
     * Pairs each request's file name with its laneId, which is null for mix requests.
     */
    private fun names(options: ClipExportOptions) = clipExportRequests(variant, 4, options, "clip").map { it.displayName to it.laneId }

    @Test
    fun requestFileNamesFollowTargetProcessingAndLength() {
        // Default options (wet mix, no tail) give the bare name "clip.wav". Any non-default choice
        // spells out target and processing, and a tail adds "-tail".
        assertEquals(listOf("clip.wav" to null), names(ClipExportOptions()))
        assertEquals(listOf("clip-mix-dry.wav" to null), names(ClipExportOptions(processing = ClipExportProcessing.Dry)))
        assertEquals(listOf("clip-mix-wet-tail.wav" to null), names(ClipExportOptions(length = ClipExportLength.IncludeTail)))
        val (a, b, c, d) = variant.lanes
        // Lane ids are cleaned for file names. "Bass Line!" becomes "Bass-Line", and "!!!" leaves
        // nothing, so it falls back to "Lane". laneId keeps the raw id, and the already muted lane
        // D still gets a stem file.
        val odd = variant.copy(lanes = listOf(a, b.copy(id = "Bass Line!"), c.copy(id = "!!!"), d.copy(muted = true)))
        val stems = clipExportRequests(odd, 8, ClipExportOptions(ClipExportLength.IncludeTail, ClipExportProcessing.Dry, ClipExportTarget.LaneStems), "clip")
        assertEquals(listOf("clip-lane-1-A-dry-tail.wav", "clip-lane-2-Bass-Line-dry-tail.wav", "clip-lane-3-Lane-dry-tail.wav",
            "clip-lane-4-D-dry-tail.wav"), stems.map { it.displayName })
        assertEquals(listOf("A", "Bass Line!", "!!!", "D"), stems.map { it.laneId })
        // Each stem plays only its own lane; a lane muted already stays muted.
        assertEquals(listOf(listOf(false, true, true, true), listOf(true, false, true, true), listOf(true, true, false, true), List(4) { true }),
            stems.map { stem -> stem.variant.lanes.map { it.muted } })
    }

    @Test
    fun requestsRejectBadLengthsAndStemLayouts() {
        // Each case must throw IllegalArgumentException: 5 beats, stems from only three lanes,
        // stems from duplicate lane ids, and an 8.5 s tail.
        listOf<() -> Unit>(
            { clipExportRequests(variant, 5, ClipExportOptions(), "clip") },
            { clipExportRequests(variant.copy(lanes = variant.lanes.take(3)), 4, stemOptions, "clip") },
            { clipExportRequests(variant.copy(lanes = variant.lanes.map { it.copy(id = "A") }), 4, stemOptions, "clip") },
            { ClipExportOptions(tailSeconds = 8.5f) },
        ).forEach { assertThrows(IllegalArgumentException::class.java, it) }
    }

    /**
     * A write fails only once, and rollback never fails: a second failure would go through Kotlin's
     * addSuppressed, which probes android.os.Build on the JVM class path and breaks Robolectric tests
     * that run later in the same JVM.
     */
    private class FakeFile(val name: String, val log: MutableList<String>, val failAt: String = "") : PendingClipFile {
        /**
         * Collects everything the renderer wrote, so file size can be checked.
         */
        val bytes = ByteArrayOutputStream()
        override val result = ClipExportFile(name, "/clips/$name")
        /**
         * With failAt "write", the stream throws on the first byte and then discards every later
         * byte without error.
         */
        override fun openOutputStream(): OutputStream = if (failAt != "write") bytes else object : OutputStream() {
            var failed = false
            override fun write(b: Int) { if (!failed) { failed = true; throw IOException("disk full") } }
        }
        /**
         * The publish is logged before the throw, so the log shows the attempt on the failing
         * file.
         */
        override fun publish() { log += "publish $name"; if (failAt == "publish") throw IllegalStateException("publish $name") }
        override fun rollback() { log += "rollback $name" }
    }

    /**
     * Builds count silent mix requests named f0.wav, f1.wav and so on.
     */
    private fun requests(count: Int) = List(count) { ClipExportRequest("f$it.wav", silent, null) }
    /**
     * Each call uses a fresh transaction. failures maps a display name to its failAt mode, and
     * names not in the map never fail.
     */
    private fun writeFailing(count: Int, log: MutableList<String>, failures: Map<String, String>) =
        ClipExportTransaction(renderer).write(requests(count), 4, ClipExportOptions()) { FakeFile(it.displayName, log, failures[it.displayName] ?: "") }

    @Test
    fun transactionRendersEveryFileBeforePublishingAny() {
        val log = mutableListOf<String>()
        val files = mutableListOf<FakeFile>()
        val transaction = ClipExportTransaction(renderer)
        val stems = clipExportRequests(silent, 4, stemOptions, "s")
        // The factory runs once per request and logs each creation.
        val saved = transaction.write(stems, 4, stemOptions) { request ->
            log += "create ${request.displayName}"
            FakeFile(request.displayName, log).also { files += it }
        }
        // Every create comes before any publish, which shows all files were rendered before the
        // first one was made visible.
        assertEquals(stems.map { "create ${it.displayName}" } + stems.map { "publish ${it.displayName}" }, log)
        // Saved carries the first file's name and path, plus the result of every file. Stems
        // default to wet processing, hence "-wet".
        assertEquals(ClipExportResult.Saved("s-lane-1-A-wet.wav", "/clips/s-lane-1-A-wet.wav", files.map { it.result }), saved)
        // 44 + 16000 × 4 = 64044 bytes per stem.
        assertTrue(files.all { it.bytes.size() == 44 + 16_000 * 4 })
        // A transaction can be used only once: a second write throws IllegalStateException. An
        // empty request list throws IllegalArgumentException.
        assertThrows(IllegalStateException::class.java) { transaction.write(requests(1), 4, ClipExportOptions()) { FakeFile("x", log) } }
        assertThrows(IllegalArgumentException::class.java) { ClipExportTransaction(renderer).write(emptyList(), 4, ClipExportOptions()) { FakeFile("x", log) } }
    }

    @Test
    fun renderFailureRollsBackEveryCreatedFileInReverse() {
        val log = mutableListOf<String>()
        // f0 renders, then f1 fails while writing, so f2 is never created. Only f1 and f0 are
        // rolled back, newest first, and nothing is published.
        val error = assertThrows(IOException::class.java) { writeFailing(3, log, mapOf("f1.wav" to "write")) }
        assertEquals("disk full", error.message)
        assertEquals(listOf("rollback f1.wav", "rollback f0.wav"), log)
    }

    @Test
    fun publishFailureRollsBackFilesAlreadyPublished() {
        val log = mutableListOf<String>()
        val error = assertThrows(IllegalStateException::class.java) { writeFailing(2, log, mapOf("f1.wav" to "publish")) }
        assertEquals("publish f1.wav", error.message)
        // f1's publish throws after f0 was already published. Both files are still rolled back, f1
        // then f0.
        assertEquals(listOf("publish f0.wav", "publish f1.wav", "rollback f1.wav", "rollback f0.wav"), log)
    }

    /**
     * WAV header fields are little-endian.
     */
    private fun ByteArray.le() = ByteBuffer.wrap(this).order(ByteOrder.LITTLE_ENDIAN)

    @Test
    fun wavHeaderDescribesStereoPcmAndMatchesTheData() {
        val out = ByteArrayOutputStream()
        assertEquals(16_000, renderer.write(variant, 4, out).frameCount)
        val wav = out.toByteArray()
        val le = wav.le()
        // The file is 44 + 16000 × 4 = 64044 bytes.
        assertEquals(44 + 16_000 * 4, wav.size)
        // The chunk ids sit at the canonical 44-byte header offsets. In the values below, byte
        // rate is 8000 × 4 = 32000, block align is 2 channels × 2 bytes = 4, and the RIFF size is
        // 36 + 64000.
        assertEquals(listOf("RIFF", "WAVE", "fmt ", "data"), listOf(0, 8, 12, 36).map { String(wav, it, 4, Charsets.US_ASCII) })
        // RIFF size, fmt size, PCM, stereo, rate, byte rate, block align, bits, data size
        assertEquals(listOf(36 + 64_000, 16, 1, 2, 8_000, 32_000, 4, 16, 64_000),
            listOf(le.getInt(4), le.getInt(16), le.getShort(20).toInt(), le.getShort(22).toInt(), le.getInt(24),
                le.getInt(28), le.getShort(32).toInt(), le.getShort(34).toInt(), le.getInt(40)))
    }

    @Test
    fun tailAddsFramesAndFadesToSilence() {
        val out = ByteArrayOutputStream()
        // A 0.5 s tail at 8000 Hz adds 4000 frames after the 16000 musical frames, for 20000 in
        // total.
        val info = renderer.write(variant, 4, out, ClipExportOptions(length = ClipExportLength.IncludeTail, tailSeconds = 0.5f))
        assertEquals(listOf(16_000, 4_000, 20_000), listOf(info.musicalFrameCount, info.tailFrameCount, info.frameCount))
        val wav = out.toByteArray()
        assertEquals(44 + 20_000 * 4, wav.size)
        // Offset 44 + i × 4 is the left sample of frame i. At least one is nonzero, so the music
        // part is not silent.
        assertTrue((0 until 16_000).any { wav.le().getShort(44 + it * 4) != 0.toShort() })
        // The last four bytes are the final frame's left and right samples, and both must be zero
        // after the fade.
        assertEquals(0, wav.le().getInt(wav.size - 4))
    }

    @Test
    fun frameCountsClampTempoAndInputsAreValidated() {
        // The default rate is 48000 Hz. 4 beats at 120 bpm give 96000 frames. 1000 bpm gives
        // 48000, as if capped at 240 bpm (1 s). 10 bpm gives 288000, as if floored at 40 bpm (6
        // s). NaN falls back to 120 bpm.
        val r48 = WavClipRenderer()
        assertEquals(listOf(96_000, 48_000, 288_000, 96_000), listOf(120f, 1_000f, 10f, Float.NaN).map { r48.framesForBeats(it, 4) })
        // Rejected: 3 beats, the stem target passed straight to renderer.write, and a zero sample
        // rate.
        listOf<() -> Unit>(
            { r48.framesForBeats(120f, 3) },
            { renderer.write(variant, 4, ByteArrayOutputStream(), stemOptions) },
            { WavClipRenderer(sampleRate = 0) },
        ).forEach { assertThrows(IllegalArgumentException::class.java, it) }
    }
}
