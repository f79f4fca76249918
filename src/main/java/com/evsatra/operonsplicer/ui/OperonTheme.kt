package com.evsatra.operonsplicer.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** The app's dark palette; the Material scheme carries the accent colours. */
internal val operonPalette = OperonPalette(
    scheme = darkColorScheme(
        primary = Color(0xFF4DD0C4),
        onPrimary = Color(0xFF00201D),
        secondary = Color(0xFFF2A63B),
        onSecondary = Color(0xFF2B1700),
        background = Color(0xFF0F171C),
        surface = Color(0xFF1B2B34),
        onSurface = Color(0xFFE6EEF2),
        error = Color(0xFFFF6B6B),
    ),
    background = Color(0xFF0F171C),
    panel = Color(0xFF1B2B34),
    panelAlt = Color(0xFF23363F),
    text = Color(0xFFE6EEF2),
    mutedText = Color(0xFF93A7B1),
    border = Color(0xFF35505C),
    inactive = Color(0xFF4A5A62),
    elevated = Color(0xFF2C4450),
)

@Composable
fun OperonTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = operonPalette.scheme, content = content)
}

/** Top bar colours for a device profile; the EP-133 profile swaps to its own warm accent. */
internal fun DeviceUiProfile.topBarStyle(): TopBarStyle = when (this) {
    DeviceUiProfile.Operon -> TopBarStyle(Color(0xFF4DD0C4), Color(0xFF93A7B1), Color(0xFF13242B), modeBadge)
    DeviceUiProfile.Ep133KoIi -> TopBarStyle(Color(0xFFFF7A1A), Color(0xFFD9D4C7), Color(0xFF2A1A0E), modeBadge)
}
