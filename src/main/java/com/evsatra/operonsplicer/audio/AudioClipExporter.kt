package com.evsatra.operonsplicer.audio

import com.evsatra.operonsplicer.presets.VariantState

interface AudioClipExporter {
    suspend fun exportClip(variant: VariantState, beats: Int): ClipExportResult

    /**
     * Default implementation accepts only exact-loop, processed mix exports and fails for all
     * other options.
     */
    suspend fun exportClip(
        variant: VariantState,
        beats: Int,
        options: ClipExportOptions,
    ): ClipExportResult =
        if (options.length == ClipExportLength.ExactLoop &&
            options.processing == ClipExportProcessing.Processed &&
            options.target == ClipExportTarget.Mix
        ) exportClip(variant, beats)
        else ClipExportResult.Failed("Sampling export options are unavailable")
}
