/*
 * Exports several clips as a single unit. Each request is first rendered into its own pending
 * file, and every pending file is published only after all renders succeed. If anything throws,
 * including the caller's checkpoint hook, every file created so far is rolled back and the
 * original error is rethrown. The checkpoint runs before each create, each publish and the final
 * result, which gives the caller a point to abort.
 */
package com.evsatra.operonsplicer.audio

import java.io.BufferedOutputStream

class ClipExportTransaction(
    private val renderer: WavClipRenderer,
    private val checkpoint: () -> Unit = {}
) {
    private val pending = mutableListOf<PendingClipFile>()

    fun write(
        requests: List<ClipExportRequest>,
        beats: Int,
        options: ClipExportOptions,
        create: (ClipExportRequest) -> PendingClipFile
    ): ClipExportResult.Saved {
        require(requests.isNotEmpty()) { "No clips to export" }
        // A successful write leaves pending filled, so reuse fails here; after a rollback, pending
        // is cleared and reuse passes.
        check(pending.isEmpty()) { "Export transaction has already been used" }
        try {
            requests.forEach { request ->
                checkpoint()
                val file = create(request)
                // Recorded before the stream opens, so a failed render still rolls this file back.
                pending += file
                file.openOutputStream().buffered().use { output ->
                    // Each request is rendered as its own mix file
                    renderer.write(
                        request.variant,
                        beats,
                        output,
                        options.copy(target = ClipExportTarget.Mix)
                    )
                }
            }
            pending.forEach { file ->
                checkpoint()
                file.publish()
            }
            checkpoint()
            val files = pending.map(PendingClipFile::result)
            // The non-empty requirement guarantees first() exists; the first file supplies the
            // headline name and location.
            return ClipExportResult.Saved(files.first().displayName, files.first().location, files)
        } catch (error: Throwable) {
            rollback(error)
            throw error
        }
    }

    fun rollback(error: Throwable) {
        // Undoes files in reverse creation order, and each failure is caught so the rest still
        // roll back.
        for (index in pending.indices.reversed()) {
            runCatching { pending[index].rollback() }
                .onFailure { cleanupError ->
                    if (cleanupError !== error) {
                        error.addSuppressed(cleanupError)
                    }
                }
        }
        pending.clear()
    }
}
