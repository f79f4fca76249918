/*
 * Stores each lane sound as one UTF-8 JSON file named after its id, inside a "sounds" folder under
 * filesDir. Every public call moves to the IO dispatcher and holds one shared Mutex, so calls on
 * the same instance never overlap. Paths pass through soundDirectory and targetFile, which
 * validate the id and reject paths that resolve elsewhere. readEntry caps and checks each record
 * before decoding it, and writeEntry writes a synced temporary file that replaceFile then swaps
 * in.
 */
package com.evsatra.operonsplicer.presets

import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal class LaneSoundRepository(
    private val filesDir: File,
    private val replaceFile: (source: File, target: File) -> Unit,
) : LaneSoundStore {
    private val mutex = Mutex()

    constructor(filesDir: File) : this(filesDir, ::replaceLaneSoundFile)

    override suspend fun loadAll(): List<LaneSoundEntry> = withContext(Dispatchers.IO) {
        mutex.withLock {
            val directory = soundDirectory()
            val files = directory.listFiles { file -> file.extension == "json" }
                ?: throw IOException("Could not list saved sounds")
            // Each name goes back through targetFile, so one invalid file fails the whole load.
            // Sorting ignores case and breaks ties by id, so "beta" and "Alpha" come out as Alpha,
            // beta.
            files.map { file -> readEntry(targetFile(directory, file.nameWithoutExtension)) }
                .sortedWith(
                    compareBy<LaneSoundEntry> { sound -> sound.name.lowercase(Locale.ROOT) }
                        .thenBy(LaneSoundEntry::id)
                )
        }
    }

    override suspend fun save(entry: LaneSoundEntry): LaneSoundEntry = withContext(Dispatchers.IO) {
        mutex.withLock {
            writeEntry(soundDirectory(), entry)
        }
    }

    override suspend fun delete(id: String): Boolean = withContext(Dispatchers.IO) {
        mutex.withLock {
            val target = targetFile(soundDirectory(), id)
            // A missing file returns false rather than throwing; a directory or a failed delete
            // throws.
            if (!target.exists()) return@withLock false
            if (!target.isFile || !target.delete()) {
                throw IOException("Could not delete sound $id")
            }
            true
        }
    }

    override suspend fun updateFavorite(id: String, favorite: Boolean): LaneSoundEntry =
        withContext(Dispatchers.IO) {
            // The read and the write share one lock, so a concurrent save cannot slip in between;
            // a missing id throws FileNotFoundException from readEntry.
            mutex.withLock {
                val directory = soundDirectory()
                val entry = readEntry(targetFile(directory, id))
                writeEntry(directory, entry.copy(favorite = favorite))
            }
        }

    private fun soundDirectory(): File {
        val root = filesDir.canonicalFile
        val directory = File(root, "sounds")
        // The root is already canonical, so a mismatch means "sounds" resolves through a link to
        // somewhere else.
        if (directory.canonicalFile != directory) {
            throw IOException("Sound directory must not be a symbolic link")
        }
        if (!directory.isDirectory && !directory.mkdirs()) {
            throw IOException("Could not create sound directory")
        }
        return directory
    }

    private fun targetFile(directory: File, id: String): File {
        LaneSoundEntry.requireValidId(id)
        val target = File(directory, "$id.json")
        if (target.canonicalFile != target) {
            throw IOException("Sound file must not be a symbolic link")
        }
        return target
    }

    private fun readEntry(file: File): LaneSoundEntry {
        if (!file.exists()) throw FileNotFoundException("Sound ${file.nameWithoutExtension} does not exist")
        if (!file.isFile) throw IOException("Sound path is not a file")

        val payload = file.reader(Charsets.UTF_8).use { reader ->
            // One extra slot lets an oversized record be detected without reading it all.
            val buffer = CharArray(LaneSoundJsonCodec.MAX_JSON_LENGTH + 1)
            var count = 0
            // read may return fewer characters than asked for, so the loop continues until the
            // buffer is full or the stream ends.
            while (count < buffer.size) {
                val read = reader.read(buffer, count, buffer.size - count)
                if (read < 0) break
                count += read
            }
            if (count > LaneSoundJsonCodec.MAX_JSON_LENGTH) {
                throw IllegalArgumentException("Sound record is too large")
            }
            String(buffer, 0, count)
        }

        val entry = LaneSoundJsonCodec.decode(payload)
        // The filename is the lookup key, so a record whose stored id differs is rejected.
        if (entry.id != file.nameWithoutExtension) {
            throw IllegalArgumentException("Sound id does not match its filename")
        }
        return entry
    }

    private fun writeEntry(directory: File, entry: LaneSoundEntry): LaneSoundEntry {
        // Sanitizing comes first so the file name, the JSON and the returned value all use the
        // same id.
        val sanitized = entry.sanitized()
        val json = LaneSoundJsonCodec.encode(sanitized)
        val target = targetFile(directory, sanitized.id)
        if (target.exists() && !target.isFile) throw IOException("Sound path is not a file")

        // The temporary file sits in the same directory so the final move stays on one file
        // system.
        val temporary = File.createTempFile(".sound-", ".tmp", directory)
        var succeeded = false
        try {
            temporary.outputStream().use { output ->
                output.write(json.toByteArray(Charsets.UTF_8))
                // Flushes the bytes to storage before the swap, so the replaced file holds the
                // complete data.
                output.fd.sync()
            }
            replaceFile(temporary, target)
            succeeded = true
        } finally {
            if (!succeeded) temporary.delete()
        }
        temporary.delete()
        return sanitized
    }
}

private fun replaceLaneSoundFile(source: File, target: File) {
    // A backslash separator marks Windows, where Files.move with ATOMIC_MOVE and REPLACE_EXISTING
    // overwrites the target; elsewhere renameTo is used, and a false result throws.
    if (File.separatorChar == '\\') {
        Files.move(
            source.toPath(),
            target.toPath(),
            StandardCopyOption.ATOMIC_MOVE,
            StandardCopyOption.REPLACE_EXISTING,
        )
    } else if (!source.renameTo(target)) {
        throw IOException("Could not atomically replace sound ${target.nameWithoutExtension}")
    }
}
