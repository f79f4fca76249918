/*
 * Stands in as a LaneSoundStore that always loads an empty list and rejects every save, delete or
 * favorite change by throwing UnsupportedOperationException.
 */
package com.evsatra.operonsplicer.presets

object UnavailableLaneSoundStore : LaneSoundStore {
    override suspend fun loadAll(): List<LaneSoundEntry> = emptyList()
    override suspend fun save(entry: LaneSoundEntry): LaneSoundEntry = unavailable()
    override suspend fun delete(id: String): Boolean = unavailable()
    override suspend fun updateFavorite(id: String, favorite: Boolean): LaneSoundEntry = unavailable()

    /**
     * Typed as Nothing, so each override can use it directly as its result whatever its declared
     * return type.
     */
    private fun unavailable(): Nothing =
        throw UnsupportedOperationException("Sound storage is unavailable")
}
