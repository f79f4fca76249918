/*
 * Renders a variant's clip as WAV files and saves them, either into the shared MediaStore music
 * collection on Android Q and later or into an app music folder on older releases. exportClip
 * checks the beat count, then on the IO dispatcher builds a ClipExportTransaction whose
 * WavClipRenderer shares its cancellation checkpoint. It passes the transaction the requests from
 * clipExportRequests and a factory that creates one PendingClipFile per request. Each pending file
 * offers open, publish and rollback steps. On any throwable the transaction is rolled back without
 * cancellation, cancellation is rethrown, and other errors become a Failed result.
 */
package com.evsatra.operonsplicer.audio

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.annotation.RequiresApi
import com.evsatra.operonsplicer.presets.VariantState
import java.io.File
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

class AndroidAudioClipExporter(
    private val context: Context,
    private val nowMs: () -> Long = { System.currentTimeMillis() },
) : AudioClipExporter {
    override suspend fun exportClip(variant: VariantState, beats: Int): ClipExportResult =
        exportClip(variant, beats, ClipExportOptions())

    override suspend fun exportClip(
        variant: VariantState,
        beats: Int,
        options: ClipExportOptions,
    ): ClipExportResult {
        // Checked before any storage work, so an unsupported length returns Failed without
        // creating files; clipExportRequests repeats the check with require.
        if (beats !in SUPPORTED_CLIP_BEATS) return ClipExportResult.Failed("Unsupported clip length")
        // Kept outside withContext so the catch block can roll back whatever the transaction
        // created; it is still null if the failure happens before the transaction exists.
        var transaction: ClipExportTransaction? = null
        return try {
            withContext(Dispatchers.IO) {
                val operationContext = currentCoroutineContext()
                // Captures the IO context, so the renderer and transaction can throw
                // CancellationException between steps once the export coroutine is cancelled.
                val checkpoint: () -> Unit = { operationContext.ensureActive() }
                val activeTransaction = ClipExportTransaction(
                    renderer = WavClipRenderer(checkpoint = checkpoint),
                    checkpoint = checkpoint,
                )
                transaction = activeTransaction
                activeTransaction.write(
                    clipExportRequests(
                        variant = variant,
                        beats = beats,
                        options = options,
                        baseName = clipBaseName(variant, beats, options),
                    ),
                    beats,
                    options,
                ) { request ->
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) createPendingMediaFile(request)
                    else createPendingAppFile(request)
                }
            }
        } catch (error: Throwable) {
            // NonCancellable lets cleanup run to the end even when the error being handled is
            // itself a cancellation.
            withContext(NonCancellable + Dispatchers.IO) { transaction?.rollback(error) }
            // Rethrown only after rollback, so cancelled callers see the cancellation rather than
            // a Failed result.
            if (error is CancellationException) throw error
            // A null or blank message falls back to the generic text.
            val message = error.message?.takeIf(String::isNotBlank) ?: "Could not save clip"
            // A non-empty suppressed list is read as failed cleanup, which is added to the message
            // shown to the user.
            val rollbackWarning = if (error.suppressed.isEmpty()) "" else "; some incomplete files could not be removed"
            ClipExportResult.Failed("$message$rollbackWarning")
        }
    }

    // Inserts a row flagged IS_PENDING = 1 under Music/Operon Splicer, so the entry stays hidden
    // until publish clears the flag.
    @RequiresApi(Build.VERSION_CODES.Q)
    private fun createPendingMediaFile(request: ClipExportRequest): PendingClipFile {
        val resolver = context.contentResolver
        val relativePath = "${Environment.DIRECTORY_MUSIC}/$CLIP_FOLDER"
        val values = ContentValues().apply {
            put(MediaStore.Audio.Media.DISPLAY_NAME, request.displayName)
            put(MediaStore.Audio.Media.MIME_TYPE, WAV_MIME_TYPE)
            put(MediaStore.Audio.Media.RELATIVE_PATH, relativePath)
            put(MediaStore.Audio.Media.IS_PENDING, 1)
        }
        // A null insert becomes an exception, which the catch in exportClip turns into a Failed
        // result.
        val uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values)
            ?: throw IllegalArgumentException("Android could not create the clip file")
        return object : PendingClipFile {
            override val result = ClipExportFile(request.displayName, relativePath, request.laneId)

            override fun openOutputStream(): OutputStream =
                resolver.openOutputStream(uri, "w")
                    ?: throw IllegalArgumentException("Android could not open the clip file")

            override fun publish() {
                val finalized = ContentValues().apply { put(MediaStore.Audio.Media.IS_PENDING, 0) }
                // An update count of zero or less means the row was not finalized, so the clip
                // stays pending and the transaction treats this as a failure.
                if (resolver.update(uri, finalized, null, null) <= 0) {
                    throw IllegalStateException("Android could not finalize the clip file")
                }
            }

            override fun rollback() {
                // The delete count is ignored, so this rollback never reports a failed removal.
                resolver.delete(uri, null, null)
            }
        }
    }

    // Used before Android Q; it falls back to internal filesDir when getExternalFilesDir returns
    // null.
    private fun createPendingAppFile(request: ClipExportRequest): PendingClipFile {
        val root = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC) ?: context.filesDir
        val directory = File(root, CLIP_FOLDER).also { destination ->
            if (!destination.isDirectory && !destination.mkdirs()) {
                throw IllegalStateException("Could not create the clip folder")
            }
        }
        val target = File(directory, request.displayName)
        val partial = File(directory, "${request.displayName}.partial")
        // createNewFile returns false if the partial file already exists, so two exports with the
        // same name cannot write into one partial file.
        if (target.exists() || !partial.createNewFile()) {
            throw IllegalStateException("A clip with this name already exists")
        }
        return object : PendingClipFile {
            /**
             * Set only after the rename succeeds, so rollback deletes the target only when this
             * export created it.
             */
            private var published = false

            override val result = ClipExportFile(request.displayName, target.absolutePath, request.laneId)

            override fun openOutputStream() = partial.outputStream()

            override fun publish() {
                // Rechecks the target, because another file may have appeared there since the
                // partial file was created.
                if (target.exists() || !partial.renameTo(target)) {
                    throw IllegalStateException("Could not finalize the clip file")
                }
                published = true
            }

            override fun rollback() {
                // Both removals are attempted before reporting a failure.
                val partialDeleted = !partial.exists() || partial.delete()
                // For example, a failure before publish leaves published false, so only the
                // partial file is removed and any existing target is left alone.
                val finalDeleted = !published || !target.exists() || target.delete()
                if (!partialDeleted || !finalDeleted) {
                    throw IllegalStateException("Could not remove incomplete clip ${request.displayName}")
                }
            }
        }
    }

    // For example, the variant name "Deep Pulse #2!" becomes the slug "Deep-Pulse-2", giving
    // "Operon-Deep-Pulse-2-8beat-<timestamp>" for eight beats.
    private fun clipBaseName(
        variant: VariantState,
        beats: Int,
        options: ClipExportOptions,
    ): String {
        val slug = variant.metadata.variantName
            .replace(Regex("[^A-Za-z0-9]+"), "-")
            .trim('-')
            .take(28)
            .ifBlank { "Variant" }
        // Locale.US keeps the digits ASCII, and milliseconds keep names from one second apart.
        val timestamp = SimpleDateFormat(
            "yyyyMMdd-HHmmss-SSS",
            Locale.US,
        ).format(Date(nowMs()))
        // Only stem exports get a random UUID, so all lane files from one export share a base name
        // that is unique to that export.
        val sessionIdentity = if (options.target == ClipExportTarget.LaneStems) "-${UUID.randomUUID()}" else ""
        return "Operon-$slug-${beats}beat-$timestamp$sessionIdentity"
    }

    private companion object {
        const val CLIP_FOLDER = "Operon Splicer"
        const val WAV_MIME_TYPE = "audio/wav"
    }
}
