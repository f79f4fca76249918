/*
 * Suspending interface to list, save and delete presets. Saving returns an entry for the saved
 * state.
 */
package com.evsatra.operonsplicer.presets

interface VariantPresetStore {

    suspend fun loadAll(): List<VariantPresetEntry>

    suspend fun save(state: VariantState): VariantPresetEntry

    suspend fun delete(entry: VariantPresetEntry): Boolean
}
