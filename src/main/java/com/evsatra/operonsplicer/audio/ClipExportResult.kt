/*
 * Holds an export outcome: Saved lists written files, defaulting to one built from its name and
 * location; Failed holds a reason.
 */
package com.evsatra.operonsplicer.audio

sealed interface ClipExportResult {
    data class Saved(
        val displayName: String,
        val location: String,
        val files: List<ClipExportFile> = listOf(ClipExportFile(displayName, location))
    ) : ClipExportResult

    data class Failed(val reason: String) : ClipExportResult
}
