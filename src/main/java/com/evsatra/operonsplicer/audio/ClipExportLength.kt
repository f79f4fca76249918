/*
 * Selects whether an export covers exactly the loop or also a tail.
 */
package com.evsatra.operonsplicer.audio

enum class ClipExportLength {
    ExactLoop,
    IncludeTail
}
