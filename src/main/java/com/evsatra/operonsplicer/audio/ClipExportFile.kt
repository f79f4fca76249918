/*
 * Describes one exported file by display name, location and optional lane.
 */
package com.evsatra.operonsplicer.audio

data class ClipExportFile(
    val displayName: String,
    val location: String,
    val laneId: String? = null
)
