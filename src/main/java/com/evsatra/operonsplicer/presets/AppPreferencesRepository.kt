/*
 * Keeps app preferences as JSON in the app's private files directory, reading and writing on the
 * IO dispatcher. Load falls back to defaults when the file is missing, and save replaces the whole
 * file.
 */
package com.evsatra.operonsplicer.presets

import android.content.Context
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AppPreferencesRepository(context: Context) : AppPreferencesStore {
    private val preferencesFile = File(context.filesDir, "operon-preferences.json")

    override suspend fun load(): AppPreferences = withContext(Dispatchers.IO) {
        if (!preferencesFile.exists()) {
            AppPreferences()
        } else {
            // Any read or decode failure, such as malformed JSON, yields default preferences
            // instead of throwing.
            runCatching {
                AppPreferencesJsonCodec.decode(preferencesFile.readText())
            }.getOrDefault(AppPreferences())
        }
    }

    override suspend fun save(preferences: AppPreferences) {
        withContext(Dispatchers.IO) {
            preferencesFile.writeText(AppPreferencesJsonCodec.encode(preferences))
        }
    }
}
