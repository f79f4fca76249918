/*
 * Declares the clip exporter contract and pure helpers that turn one variant and its options into
 * per-file export requests. The default options overload accepts only an exact-loop, processed mix
 * and delegates it to the two-argument method. clipExportVariants builds one variant for the mix
 * or one per lane, and clipExportRequests names a WAV file for each.
 */
package com.evsatra.operonsplicer.audio

import com.evsatra.operonsplicer.presets.VariantState

interface AudioClipExporter {
    suspend fun exportClip(variant: VariantState, beats: Int): ClipExportResult

    /**
     * Every other option combination fails unless an implementation overrides this method.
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

/**
 * Shared by the exporter's early check and the require in clipExportRequests.
 */
val SUPPORTED_CLIP_BEATS = listOf(4, 8, 12, 16, 24, 32)

fun clipExportVariants(
    variant: VariantState,
    target: ClipExportTarget
): List<Pair<String?, VariantState>> {
    val sanitized = variant.sanitized()
    if (target == ClipExportTarget.Mix) {
        return listOf(null to sanitized)
    }
    val laneIds = sanitized.lanes.map { it.id }
    // Failing this throws IllegalArgumentException, which exportClip reports as Failed with this
    // message; muting is ORed, so a lane that is already muted stays silent in its own stem.
    require(sanitized.lanes.size == 4 && laneIds.distinct().size == 4) {
        "Stem export requires four lanes with distinct IDs"
    }
    // One variant per lane, with every other lane muted.
    return sanitized.lanes.mapIndexed { index, lane ->
        lane.id to sanitized.copy(
            lanes = sanitized.lanes.mapIndexed { laneIndex, candidate ->
                candidate.copy(muted = candidate.muted || laneIndex != index)
            }
        )
    }
}

fun clipExportRequests(
    variant: VariantState,
    beats: Int,
    options: ClipExportOptions,
    baseName: String
): List<ClipExportRequest> {
    // Any processing other than Dry is labelled wet.
    require(beats in SUPPORTED_CLIP_BEATS) { "Unsupported clip length: $beats beats" }
    val processingLabel = if (options.processing == ClipExportProcessing.Dry) "dry" else "wet"
    // For example, lane 1 with ID "kick/01" and Dry gives "-lane-1-kick-01-dry". An exact-loop
    // processed mix gets no suffix, while a dry mix gets "-mix-dry".
    return clipExportVariants(variant, options.target).mapIndexed { index, (laneId, stemVariant) ->
        val suffix = laneId?.let { id ->
            val slug = id
                .replace(Regex("[^A-Za-z0-9]+"), "-")
                .trim('-')
                .take(16)
                .ifBlank { "Lane" }
            "-lane-${index + 1}-$slug-$processingLabel"
        } ?: if (
            options.length == ClipExportLength.ExactLoop &&
            options.processing == ClipExportProcessing.Processed
        ) {
            ""
        } else {
            "-mix-$processingLabel"
        }
        // The tail marker comes after any lane or mix suffix, just before ".wav".
        val tail = if (options.length == ClipExportLength.IncludeTail) "-tail" else ""
        ClipExportRequest(
            displayName = "$baseName$suffix$tail.wav",
            variant = stemVariant,
            laneId = laneId
        )
    }
}
