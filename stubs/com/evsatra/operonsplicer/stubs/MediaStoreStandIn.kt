/*
 * Stand-in for Android's MediaStore under Robolectric, which has no "media" provider. It serves
 * what AndroidAudioClipExporter calls: insert (a pending row backed by a real file under
 * target/media-store, or the folder the system property operonsplicer.mediastore.dir names), the
 * output stream for that row, the update that clears IS_PENDING, and delete. Streams are handed
 * out through Robolectric's ShadowContentResolver. The launcher and the tests install it.
 */
package com.evsatra.operonsplicer.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.util.function.Supplier
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class MediaStoreStandIn : ContentProvider() {
    private class Row(val dir: File, val name: String, var pending: Boolean) {
        // A pending file carries a dot prefix until IS_PENDING is cleared, as on Android 11+.
        val file: File get() = File(dir, if (pending) ".pending-$name" else name)
    }

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val name = requireNotNull(values?.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)) { "DISPLAY_NAME missing" }
        val dir = File(folder(), values!!.getAsString(MediaStore.MediaColumns.RELATIVE_PATH).orEmpty())
        val row = Row(dir, name, values.getAsInteger(MediaStore.MediaColumns.IS_PENDING) == 1)
        check((dir.isDirectory || dir.mkdirs()) && row.file.createNewFile()) { "Could not create ${row.file}" }
        val rowUri = synchronized(rows) { ContentUris.withAppendedId(uri, nextId++).also { rows[it] = row } }
        shadowOf(context!!.contentResolver).registerOutputStreamSupplier(rowUri, Supplier { FileOutputStream(fileFor(rowUri)) })
        return rowUri
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        val row = synchronized(rows) { rows[uri] } ?: return 0
        val before = row.file
        row.pending = values?.getAsInteger(MediaStore.MediaColumns.IS_PENDING) == 1
        return if (before == row.file || before.renameTo(row.file)) 1 else 0
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val row = synchronized(rows) { rows.remove(uri) } ?: return 0
        row.file.delete()
        return 1
    }

    override fun getType(uri: Uri): String? = null

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? =
        throw UnsupportedOperationException("The MediaStore stand-in has no query")

    companion object {
        const val FOLDER_PROPERTY = "operonsplicer.mediastore.dir"
        private val rows = LinkedHashMap<Uri, Row>()
        private var nextId = 1L

        /** Runs before each open of a row's file; a test throws from it to make the export fail. */
        var beforeOpen: (Uri) -> Unit = {}

        fun folder(): File = File(System.getProperty(FOLDER_PROPERTY, "target/media-store")).absoluteFile

        private fun fileFor(uri: Uri): File {
            beforeOpen(uri)
            return synchronized(rows) { rows[uri]?.file } ?: throw FileNotFoundException("No row for $uri")
        }

        /** Registers the provider for this run (Robolectric's registry is reset between tests). */
        fun install() {
            synchronized(rows) { rows.clear() }
            beforeOpen = {}
            Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY)
        }

        /** The published files written since install(), in the order they were created. */
        fun files(): List<File> = synchronized(rows) { rows.values.filter { !it.pending }.map { it.file } }
    }
}
