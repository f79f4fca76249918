/*
 * Selects export as one mixed file or as separate lane stems.
 */
package com.evsatra.operonsplicer.audio

enum class ClipExportTarget {
    Mix,
    LaneStems
}
