/*
 * Holds a Material 3 ColorScheme together with eight extra Color values as one immutable value,
 * compared and copied field by field.
 */
package com.evsatra.operonsplicer.ui

import androidx.compose.material3.ColorScheme
import androidx.compose.ui.graphics.Color

internal data class OperonPalette(
    val scheme: ColorScheme,
    val background: Color,
    val panel: Color,
    val panelAlt: Color,
    val text: Color,
    val mutedText: Color,
    val border: Color,
    val inactive: Color,
    val elevated: Color,
)
