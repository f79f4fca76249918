/*
 * Names one clip to export, with its variant state and optional lane.
 */
package com.evsatra.operonsplicer.audio

import com.evsatra.operonsplicer.presets.VariantState

data class ClipExportRequest(
    val displayName: String,
    val variant: VariantState,
    val laneId: String?
)
