/*
 * Selects dry or processed audio for an export render.
 */
package com.evsatra.operonsplicer.audio

enum class ClipExportProcessing {
    Dry,
    Processed
}
