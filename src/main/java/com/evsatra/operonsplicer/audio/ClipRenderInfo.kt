/*
 * Holds render measurements; musical frames default to frameCount, and tail frames default to
 * zero.
 */
package com.evsatra.operonsplicer.audio

data class ClipRenderInfo(
    val beats: Int,
    val sampleRate: Int,
    val frameCount: Int,
    val dataBytes: Int,
    val musicalFrameCount: Int = frameCount,
    val tailFrameCount: Int = 0
)
