/*
 * Suspending load and save contract for AppPreferences, implemented by the JSON file repository.
 */
package com.evsatra.operonsplicer.presets

interface AppPreferencesStore {
    suspend fun load(): AppPreferences

    suspend fun save(preferences: AppPreferences)
}
