/*
 * Holds export settings; construction throws IllegalArgumentException unless tailSeconds is within
 * 0 to 8 inclusive, so 8.5 fails.
 */
package com.evsatra.operonsplicer.audio

data class ClipExportOptions(
    val length: ClipExportLength = ClipExportLength.ExactLoop,
    val processing: ClipExportProcessing = ClipExportProcessing.Processed,
    val target: ClipExportTarget = ClipExportTarget.Mix,
    val tailSeconds: Float = 8.0f
) {
    init {
        require(tailSeconds in 0.0f..8.0f) { "Tail must be between 0 and 8 seconds" }
    }
}
