/*
 * Suspending contract for listing, saving, deleting and favoriting lane sounds, implemented by
 * LaneSoundRepository.
 */
package com.evsatra.operonsplicer.presets

interface LaneSoundStore {
    suspend fun loadAll(): List<LaneSoundEntry>
    suspend fun save(entry: LaneSoundEntry): LaneSoundEntry
    suspend fun delete(id: String): Boolean
    suspend fun updateFavorite(id: String, favorite: Boolean): LaneSoundEntry
}
