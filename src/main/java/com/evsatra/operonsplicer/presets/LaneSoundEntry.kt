/*
 * Holds one sound preset and its normalization: sanitized() checks the id, name and tag limits,
 * then returns a trimmed copy with lowercased tags in sorted order. create() assigns a random id
 * and runs the same checks.
 */
package com.evsatra.operonsplicer.presets

import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class LaneSoundEntry(
    val id: String,
    val name: String,
    val patch: LaneSoundPatch,
    val tags: Set<String> = emptySet(),
    val favorite: Boolean = false,
) {
    fun sanitized(): LaneSoundEntry {
        requireValidId(id)
        // The length is checked before trimming, so surrounding spaces count toward the
        // 80-character limit.
        require(name.isPrintable(maxLength = MAX_NAME_LENGTH)) {
            "Sound name must contain 1-80 printable characters"
        }
        // The count is taken before normalization, so {"Bass", "bass "} passes as two tags and is
        // stored as the single tag "bass".
        require(tags.size <= MAX_TAG_COUNT) { "Too many sound tags" }
        return copy(
            name = name.trim(),
            patch = patch.sanitized(),
            tags = tags.map { tag ->
                require(tag.isPrintable(maxLength = MAX_TAG_LENGTH)) {
                    "Sound tags must contain 1-24 printable characters"
                }
                tag.trim().lowercase()
            }.toSortedSet(),
        )
    }

    companion object {
        const val MAX_NAME_LENGTH = 80
        const val MAX_TAG_COUNT = 12
        const val MAX_TAG_LENGTH = 24
        val suggestedTags = listOf("bass", "metallic", "soft", "noisy", "percussive")

        private val lowercaseUuid = Regex("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}")

        internal fun requireValidId(id: String) {
            require(lowercaseUuid.matches(id)) { "Sound id must be a lowercase UUID" }
        }

        /**
         * UUID.toString() yields lowercase hex, so the generated id passes requireValidId.
         */
        fun create(
            name: String,
            patch: LaneSoundPatch,
            tags: Set<String> = emptySet(),
            favorite: Boolean = false,
        ): LaneSoundEntry = LaneSoundEntry(
            id = UUID.randomUUID().toString(),
            name = name,
            patch = patch,
            tags = tags,
            favorite = favorite,
        ).sanitized()

        private fun String.isPrintable(maxLength: Int) =
            length <= maxLength && isNotBlank() && all { !Character.isISOControl(it) }
    }
}
