/*
 * Accent colors and optional badge text for drawing the top bar.
 */
package com.evsatra.operonsplicer.ui

import androidx.compose.ui.graphics.Color

internal data class TopBarStyle(
    val accent: Color,
    val secondary: Color,
    val deep: Color,
    val badge: String?,
)
