/*
 * Sender that discards every message and timestamp.
 */
package com.evsatra.operonsplicer.midi

object NoopMidiPortSender : MidiPortSender {
    override fun send(bytes: ByteArray, timestampNanos: Long) = Unit
}
