/*
 * No-op controller; setActive only returns the negation of its argument.
 */
package com.evsatra.operonsplicer.audio

object NoOpBackgroundPlaybackController : BackgroundPlaybackController {
    override fun setActive(active: Boolean) = !active
}
