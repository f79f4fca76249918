/*
 * The channel and note actually sent, so the matching note off reaches the same key.
 */
package com.evsatra.operonsplicer.midi

data class MidiSentNote(val channel: Int, val note: Int)
