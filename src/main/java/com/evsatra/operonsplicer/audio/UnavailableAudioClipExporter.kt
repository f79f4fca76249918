package com.evsatra.operonsplicer.audio

import com.evsatra.operonsplicer.presets.VariantState

/** Exporter that always reports clip export as unavailable. */
object UnavailableAudioClipExporter : AudioClipExporter {
    /**
     * Always returns Failed, whatever the variant or beats.
     */
    override suspend fun exportClip(variant: VariantState, beats: Int): ClipExportResult =
        ClipExportResult.Failed("Clip export is unavailable")
}
