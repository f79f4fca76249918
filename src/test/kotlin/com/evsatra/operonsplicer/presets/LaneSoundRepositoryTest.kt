/*
 * Tests LaneSoundRepository. It keeps each entry as <id>.json in a "sounds" folder under the given
 * directory: it saves, lists, flags favorites and deletes, and reading a bad record throws instead
 * of skipping it. A second constructor argument replaces the final file-replace step, so the
 * failure path can be tested.
 */
package com.evsatra.operonsplicer.presets

import com.evsatra.operonsplicer.sequencer.EngineType
import com.evsatra.operonsplicer.sequencer.Waveform
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * No Android class is needed, but Robolectric keeps kotlinx.coroutines in its sandbox: on the plain
 * JVM, an exception thrown through withContext makes coroutines probe android.os.Build from the
 * class path, which breaks every Robolectric test that runs later in the same JVM.
 */
@RunWith(RobolectricTestRunner::class)
class LaneSoundRepositoryTest {
    /**
     * Each test gets an empty directory.
     */
    @get:Rule val folder = TemporaryFolder()

    private val patch = LaneSoundPatch(EngineType.FMSynthLite, Waveform.Square, 0.01f, 0.2f, 0.5f, 0.3f, 0.6f, 0.4f)
    /**
     * Both ids are lowercase UUIDs, which the repository requires as file names.
     */
    private val id1 = "0123abcd-0000-4000-8000-00000000abcd"
    private val id2 = "fedc0000-1111-4222-8333-444455556666"
    private val sounds get() = File(folder.root, "sounds")

    private fun invalid(block: () -> Unit) = assertThrows(IllegalArgumentException::class.java, block)
    private fun entry(id: String = id1, name: String = "ok") = LaneSoundEntry(id, name, patch)

    @Test
    fun repositorySavesLoadsFavoritesAndDeletes(): Unit = runBlocking {
        val repo = LaneSoundRepository(folder.root)
        // save returns the stored entry. a is listed first although it was saved second and has
        // the larger id.
        val b = repo.save(entry(name = " beta "))
        val a = repo.save(entry(id = id2, name = "Alpha"))
        // loadAll ignores a stray temporary file in the folder.
        File(sounds, ".sound-left.tmp").writeText("not json")
        assertEquals(listOf(a, b), repo.loadAll())
        assertTrue(repo.updateFavorite(id1, true).favorite)
        // A new repository on the same folder sees the favorite, so it was written to disk.
        assertTrue(LaneSoundRepository(folder.root).loadAll().single { it.id == id1 }.favorite)
        assertTrue(repo.delete(id1))
        // Deleting a missing id returns false. Updating it throws FileNotFoundException, and an id
        // with a path prefix is rejected.
        assertFalse(repo.delete(id1))
        assertEquals(listOf(a), repo.loadAll())
        assertThrows(FileNotFoundException::class.java) { runBlocking { repo.updateFavorite(id1, false) } }
        invalid { runBlocking { repo.delete("../$id2") } }
    }

    @Test
    fun repositoryRejectsBadFilesInsteadOfLoadingThem(): Unit = runBlocking {
        val repo = LaneSoundRepository(folder.root)
        val good = LaneSoundJsonCodec.encode(entry())
        sounds.mkdirs()
        // loadAll throws IllegalArgumentException on the first bad file, and the message gives the
        // reason.
        fun loadError() = invalid { runBlocking { repo.loadAll() } }.message
        // The record is valid, but its id is id1 while the file name is id2.
        File(sounds, "$id2.json").writeText(good)
        assertEquals("Sound id does not match its filename", loadError())
        // 40000 padding characters push the record over the size limit.
        File(sounds, "$id2.json").writeText(good.replace("}", "}" + " ".repeat(40_000)))
        assertEquals("Sound record is too large", loadError())
        File(sounds, "$id2.json").delete()
        // The file name is not a UUID.
        File(sounds, "not-an-id.json").writeText(good)
        assertEquals("Sound id must be a lowercase UUID", loadError())
    }

    @Test
    fun failedReplaceLeavesNoFileBehind(): Unit = runBlocking {
        // The replace step always fails. Afterwards the sounds folder exists but holds no file,
        // temporary or final.
        val repo = LaneSoundRepository(folder.root) { _, _ -> throw IOException("disk full") }
        assertThrows(IOException::class.java) { runBlocking { repo.save(entry()) } }
        assertEquals(emptyList<String>(), sounds.list()!!.toList())
    }
}
