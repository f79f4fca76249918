/*
 * Converts AppPreferences to and from pretty-printed JSON, calling sanitized on both encode and
 * decode so written and read values pass the same checks.
 */
package com.evsatra.operonsplicer.presets

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

object AppPreferencesJsonCodec {
    private val json = Json {
        prettyPrint = true
        // Defaults are written too, so the output lists every field.
        encodeDefaults = true
        // Keys in the input with no matching field are skipped instead of making decode fail.
        ignoreUnknownKeys = true
    }

    fun encode(preferences: AppPreferences): String {
        return json.encodeToString(preferences.sanitized())
    }

    fun decode(text: String): AppPreferences {
        return json.decodeFromString<AppPreferences>(text).sanitized()
    }
}
