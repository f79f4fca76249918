/*
 * Keeps user-saved presets as JSON files in a "variants" folder under the app files directory and
 * lists them after the built-in defaults. Saved files are listed newest first by modification
 * time, and delete refuses built-ins and paths outside that folder. File work runs on
 * Dispatchers.IO.
 */
package com.evsatra.operonsplicer.presets

import android.content.Context
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PresetRepository(context: Context) : VariantPresetStore {
    private val presetDir = File(context.filesDir, "variants").apply { mkdirs() }

    override suspend fun save(state: VariantState): VariantPresetEntry = withContext(Dispatchers.IO) {
        // Example: "My Bass #2" becomes "my-bass-2", and a name with no letters or digits becomes
        // "variant".
        val safeName = state.metadata.variantName.lowercase()
            .replace(Regex("[^a-z0-9]+"), "-")
            .trim('-')
            .ifBlank { "variant" }
        val savedAtMs = System.currentTimeMillis()
        // The millisecond suffix keeps repeated saves of one name in separate files.
        val output = File(presetDir, "$safeName-$savedAtMs.json")
        // stabilizedAtEpochMs holds the same stamp as the file name.
        val savedState = state.copy(metadata = state.metadata.copy(stabilizedAtEpochMs = savedAtMs))
        output.writeText(PresetJsonCodec.encode(savedState))
        VariantPresetEntry(output.name, savedState, isUserSaved = true)
    }

    override suspend fun loadAll(): List<VariantPresetEntry> = withContext(Dispatchers.IO) {
        DefaultPresets.all().mapIndexed { index, state ->
            VariantPresetEntry("builtin-$index-${state.metadata.variantName}", state, isUserSaved = false)
        } + (presetDir.listFiles { file -> file.extension == "json" }
            ?.sortedByDescending { it.lastModified() }
            ?.mapNotNull { file ->
                runCatching {
                    // A file that fails to read or decode is dropped from the list instead of
                    // failing the whole load.
                    VariantPresetEntry(
                        id = file.name,
                        state = PresetJsonCodec.decode(file.readText()),
                        isUserSaved = true,
                    )
                }.getOrNull()
            }.orEmpty())
    }

    override suspend fun delete(entry: VariantPresetEntry): Boolean = withContext(Dispatchers.IO) {
        if (!entry.isUserSaved) return@withContext false
        val root = presetDir.canonicalFile
        val target = File(root, entry.id).canonicalFile
        // Rejects ids that resolve outside the folder, such as "../x.json", and files that are not
        // JSON.
        if (!target.path.startsWith(root.path + File.separator) || target.extension != "json") return@withContext false
        return@withContext target.exists() && target.delete()
    }
}
