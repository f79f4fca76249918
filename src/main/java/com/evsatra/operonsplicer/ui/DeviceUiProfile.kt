package com.evsatra.operonsplicer.ui

/**
 * Two device profiles, each with a display name; only EP-133 has a badge.
 */
enum class DeviceUiProfile(
    val displayName: String,
    val modeBadge: String?
) {
    Operon("Operon Splicer", null),
    Ep133KoIi("EP-133 K.O. II", "EP-133 MODE")
}
