/*
 * Switches background playback on or off, returning a Boolean result.
 */
package com.evsatra.operonsplicer.audio

interface BackgroundPlaybackController {
    fun setActive(active: Boolean): Boolean
}
