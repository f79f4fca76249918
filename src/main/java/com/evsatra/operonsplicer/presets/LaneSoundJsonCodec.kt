/*
 * Converts entries to and from pretty-printed JSON of at most 32768 characters, sanitizing them in
 * both directions.
 */
package com.evsatra.operonsplicer.presets

import kotlinx.serialization.json.Json

object LaneSoundJsonCodec {
    const val MAX_JSON_LENGTH = 32 * 1024

    private val json = Json {
        prettyPrint = true
        encodeDefaults = true
        // Unknown fields are skipped, but decoded values still pass through sanitized(), which
        // throws on invalid data.
        ignoreUnknownKeys = true
    }

    fun encode(entry: LaneSoundEntry): String {
        val encoded = json.encodeToString(LaneSoundEntry.serializer(), entry.sanitized())
        require(encoded.length <= MAX_JSON_LENGTH) { "Sound record is too large" }
        return encoded
    }

    fun decode(text: String): LaneSoundEntry {
        // Oversized input is rejected before any parsing starts.
        require(text.length <= MAX_JSON_LENGTH) { "Sound record is too large" }
        return json.decodeFromString(LaneSoundEntry.serializer(), text).sanitized()
    }
}
