package com.evsatra.operonsplicer.audio

import java.io.OutputStream

/** A clip file that is published once writing succeeds, or rolled back otherwise. */
interface PendingClipFile {
    val result: ClipExportFile
    fun openOutputStream(): OutputStream
    /**
     * Call publish only after the stream is fully written, or rollback on failure.
     */
    fun publish()
    fun rollback()
}
