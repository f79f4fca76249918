/*
 * Sink for raw MIDI bytes, with a timestamp in nanoseconds that defaults to zero.
 */
package com.evsatra.operonsplicer.midi

interface MidiPortSender {
    fun send(bytes: ByteArray, timestampNanos: Long = 0)
}
