/*
 * Converts VariantState to and from pretty-printed JSON, calling sanitized() before encoding and
 * after decoding.
 */
package com.evsatra.operonsplicer.presets

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

object PresetJsonCodec {
    private val json = Json {
        prettyPrint = true
        encodeDefaults = true
        // Extra keys in stored text are skipped instead of failing the decode.
        ignoreUnknownKeys = true
    }

    fun encode(state: VariantState): String = json.encodeToString(state.sanitized())

    fun decode(text: String): VariantState = json.decodeFromString<VariantState>(text).sanitized()
}
