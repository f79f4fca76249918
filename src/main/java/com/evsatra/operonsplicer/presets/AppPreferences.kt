/*
 * Holds user settings as an immutable serializable value where every field has a default, so keys
 * absent from decoded JSON take those defaults.
 */
package com.evsatra.operonsplicer.presets

import com.evsatra.operonsplicer.util.clamped
import kotlinx.serialization.Serializable

@Serializable
data class AppPreferences(
    val masterVolume: Float = 0.8f,
    val midiClockDefaultOn: Boolean = false,
    val autoEp133Mode: Boolean = true,
    val keepScreenAwakeWhilePlaying: Boolean = true,
    val continuePlayingInBackground: Boolean = false,
    val favoritePresetNames: Set<String> = setOf("Neon Minor Drift"),
    val dismissedAnnouncementIds: Set<String> = emptySet()
) {
    /**
     * Returns a copy and leaves this instance unchanged; volume goes through clamped with bounds 0
     * and 1, and because filter yields a List, toSet turns the non-blank entries back into a Set.
     */
    fun sanitized(): AppPreferences {
        return copy(
            masterVolume = masterVolume.clamped(0.0f, 1.0f),
            favoritePresetNames = favoritePresetNames.filter { it.isNotBlank() }.toSet(),
            dismissedAnnouncementIds = dismissedAnnouncementIds.filter { it.isNotBlank() }.toSet()
        )
    }
}
