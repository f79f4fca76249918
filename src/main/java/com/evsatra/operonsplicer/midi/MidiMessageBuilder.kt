/*
 * Builds raw MIDI byte arrays. Note on, note off and control change are range-checked three-byte
 * channel messages. Clock, start, continue and stop are one-byte real-time messages.
 */
package com.evsatra.operonsplicer.midi

object MidiMessageBuilder {
    fun noteOn(channel: Int, note: Int, velocity: Int): ByteArray =
        channelMessage(statusBase = 0x90, channel = channel, data1 = note, data2 = velocity)

    fun noteOff(channel: Int, note: Int, velocity: Int = 0): ByteArray =
        channelMessage(statusBase = 0x80, channel = channel, data1 = note, data2 = velocity)

    fun cc(channel: Int, controller: Int, value: Int): ByteArray =
        channelMessage(statusBase = 0xB0, channel = channel, data1 = controller, data2 = value)

    fun clock(): ByteArray = byteArrayOf(0xF8.toByte())
    fun start(): ByteArray = byteArrayOf(0xFA.toByte())
    fun continueMessage(): ByteArray = byteArrayOf(0xFB.toByte())
    fun stop(): ByteArray = byteArrayOf(0xFC.toByte())

    private fun channelMessage(statusBase: Int, channel: Int, data1: Int, data2: Int): ByteArray {
        // Out-of-range values throw IllegalArgumentException instead of being clamped.
        require(channel in 1..16) { "MIDI channel must be 1..16" }
        require(data1 in 0..127) { "MIDI data byte must be 0..127" }
        require(data2 in 0..127) { "MIDI data byte must be 0..127" }
        // The zero-based channel goes into the low nibble of the status byte, so noteOn(10, 60,
        // 100) gives 0x99, 60, 100.
        return byteArrayOf(
            (statusBase or (channel - 1)).toByte(),
            data1.toByte(),
            data2.toByte()
        )
    }
}
