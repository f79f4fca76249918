// A stand-in for an Android MIDI device and for the system MIDI service under Robolectric, used
// by the launcher and tests. Robolectric publishes no "midi" service, so
// getSystemService(MidiManager) is null there. install() publishes one that lists a single
// virtual device with one input port. Every MIDI message the app sends to that port is decoded
// and logged as hex ("90 3C 64").
//
// How it works: the real MidiManager / MidiDevice / MidiInputPort classes from android-all run
// unchanged against this stand-in's hidden AIDL interfaces (IMidiManager, IMidiDeviceServer).
// MidiInputPort writes each send() as one packet [0x01, data..., 8-byte timestamp] to the file
// descriptor that IMidiDeviceServer.openInputPort returns. On Android that descriptor is a
// SOCK_SEQPACKET socket. The JVM cannot make one, so it is a loopback UDP socket here (datagrams
// also keep packet boundaries). Its FileDescriptor is read out of the JDK's DatagramChannelImpl
// with sun.misc.Unsafe, since the JDK has no public API for it.
//
// Reading: a daemon thread drains the receiving socket as datagrams arrive, and every read of
// `received` drains it too, under the same lock. On Linux, loopback delivers a datagram before
// the sender's write returns, so in practice `received` holds a message once sender.send()
// returns. Each message also goes to android.util.Log (tag "VirtualMidiDevice", level info).
//
// Closing: under Robolectric on JDK 17, MidiInputPort.close() throws InaccessibleObjectException,
// because Robolectric's interceptor for FileDescriptor.release$ needs
// --add-opens java.base/java.io=ALL-UNNAMED. The sockets are therefore closed by the next
// install() or by uninstall().
package com.evsatra.operonsplicer.stubs

import android.content.Context
import android.media.midi.IMidiDeviceListener
import android.media.midi.IMidiDeviceOpenCallback
import android.media.midi.IMidiDeviceServer
import android.media.midi.IMidiManager
import android.media.midi.MidiDeviceInfo
import android.media.midi.MidiDeviceStatus
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import org.robolectric.shadows.ShadowServiceManager
import java.io.ByteArrayOutputStream
import java.io.FileDescriptor
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.DatagramChannel
import java.nio.channels.SelectionKey
import java.nio.channels.Selector

/**
 * Call install() in each Robolectric test before anything creates AndroidMidiRepository, that is
 * before the activity is created. Call uninstall() after the test (in @After): Robolectric's
 * per-test reset of ShadowServiceManager does not remove services added with addBinderService, so
 * without it later tests in the same sandbox would still see the device.
 * The device's name and manufacturer come from the system properties `operon.midi.name` and
 * `operon.midi.manufacturer` when install() runs.
 * MidiManager delivers openDevice results through the caller's Handler. With the main looper
 * PAUSED (the default), the test must run shadowOf(Looper.getMainLooper()).idle() after
 * selectOutput.
 */
object VirtualMidiDevice {
    const val NAME_PROPERTY = "operon.midi.name"
    const val MANUFACTURER_PROPERTY = "operon.midi.manufacturer"
    private const val TAG = "VirtualMidiDevice"
    private const val DEVICE_ID = 1

    private val lock = Any()
    private val messages = ArrayList<String>()
    private var wire: Wire? = null

    /** The messages received since install() or clear(), oldest first. This is a snapshot. */
    val received: List<String>
        get() = synchronized(lock) {
            wire?.drain()
            messages.toList()
        }

    fun clear() {
        synchronized(lock) {
            wire?.drain()
            messages.clear()
        }
    }

    /** Publishes the "midi" service with a fresh device. Ports opened before stop working and earlier messages are dropped. */
    fun install() {
        val info = MidiDeviceInfo(
            MidiDeviceInfo.TYPE_VIRTUAL, DEVICE_ID, 1, 0, arrayOf("input"), arrayOf(),
            Bundle().apply {
                putString(MidiDeviceInfo.PROPERTY_NAME, System.getProperty(NAME_PROPERTY, "Virtual MIDI Out"))
                putString(MidiDeviceInfo.PROPERTY_MANUFACTURER, System.getProperty(MANUFACTURER_PROPERTY, "Operon Stand-in"))
            },
            false, MidiDeviceInfo.PROTOCOL_UNKNOWN,
        )
        synchronized(lock) {
            wire?.close()
            messages.clear()
            wire = Wire()
        }
        ShadowServiceManager.addBinderService(Context.MIDI_SERVICE, IMidiManager::class.java, Manager(info))
    }

    /** Removes the "midi" service again, so getSystemService(MidiManager) is null, and closes the device's sockets. */
    fun uninstall() {
        synchronized(lock) {
            wire?.close()
            wire = null
            messages.clear()
        }
        // binderServices is a protected static map that has no public remove.
        @Suppress("UNCHECKED_CAST")
        val services = ShadowServiceManager::class.java.getDeclaredField("binderServices")
            .apply { isAccessible = true }.get(null) as MutableMap<String, Any>
        services.remove(Context.MIDI_SERVICE)
    }

    private fun log(message: ByteArray) {
        val hex = message.joinToString(" ") { "%02X".format(it.toInt() and 0xFF) }
        messages += hex
        Log.i(TAG, hex)
    }

    /** The system service side. It implements only what AndroidMidiRepository calls. */
    private class Manager(private val info: MidiDeviceInfo) : IMidiManager.Stub() {
        private val server = Server(info)
        override fun getDevices(): Array<MidiDeviceInfo> = arrayOf(info)
        // The device list never changes, so no listener is ever called.
        override fun registerListener(token: IBinder?, listener: IMidiDeviceListener?) {}
        override fun unregisterListener(token: IBinder?, listener: IMidiDeviceListener?) {}
        override fun openDevice(token: IBinder?, device: MidiDeviceInfo, callback: IMidiDeviceOpenCallback) {
            // MidiManager's callback builds the MidiDevice and posts it to the caller's Handler.
            callback.onDeviceOpened(if (device.id == DEVICE_ID) server else null, Binder())
        }
        override fun closeDevice(clientToken: IBinder?, deviceToken: IBinder?) {}

        override fun getDevicesForTransport(transport: Int): Array<MidiDeviceInfo> = unsupported()
        override fun openBluetoothDevice(token: IBinder?, device: android.bluetooth.BluetoothDevice?, callback: IMidiDeviceOpenCallback?) = unsupported()
        override fun registerDeviceServer(server: IMidiDeviceServer?, numInputPorts: Int, numOutputPorts: Int, inputPortNames: Array<String>?, outputPortNames: Array<String>?, properties: Bundle?, type: Int, defaultProtocol: Int): MidiDeviceInfo = unsupported()
        override fun unregisterDeviceServer(server: IMidiDeviceServer?) = unsupported()
        override fun getServiceDeviceInfo(packageName: String?, className: String?): MidiDeviceInfo = unsupported()
        override fun getDeviceStatus(device: MidiDeviceInfo?): MidiDeviceStatus = unsupported()
        override fun setDeviceStatus(server: IMidiDeviceServer?, status: MidiDeviceStatus?) = unsupported()
        override fun updateTotalBytes(server: IMidiDeviceServer?, inputBytes: Int, outputBytes: Int) = unsupported()
    }

    /** The device side, as seen by MidiDevice. */
    private class Server(private val info: MidiDeviceInfo) : IMidiDeviceServer.Stub() {
        override fun openInputPort(token: IBinder?, portNumber: Int): FileDescriptor? =
            if (portNumber == 0) synchronized(lock) { wire?.openSender() } else null
        // MidiInputPort closes its own descriptor before it calls closePort. On JDK 17 it throws before
        // getting here (see the header).
        override fun closePort(token: IBinder?) {}
        override fun closeDevice() {}
        override fun getDeviceInfo(): MidiDeviceInfo = info

        override fun openOutputPort(token: IBinder?, portNumber: Int): FileDescriptor = unsupported()
        override fun connectPorts(token: IBinder?, fd: FileDescriptor?, outputPortNumber: Int): Int = unsupported()
        override fun setDeviceInfo(deviceInfo: MidiDeviceInfo?) = unsupported()
    }

    /**
     * The device's input: a loopback UDP socket that receives one datagram per
     * MidiInputPort.send, plus a daemon thread that drains it as datagrams arrive.
     * Fields are used only under lock.
     */
    private class Wire {
        private val receiver = DatagramChannel.open().apply {
            bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 0))
            configureBlocking(false)
        }
        private val selector = Selector.open().also { receiver.register(it, SelectionKey.OP_READ) }
        private val senders = ArrayList<DatagramChannel>()
        private val packet = ByteBuffer.allocate(2048)
        private val decoder = MessageDecoder()

        init {
            Thread({
                try {
                    while (selector.isOpen) {
                        selector.select()
                        selector.selectedKeys().clear()
                        synchronized(lock) { if (selector.isOpen) drain() }
                    }
                } catch (_: Exception) {
                    // The selector was closed by close().
                }
            }, TAG).apply { isDaemon = true }.start()
        }

        /** A connected socket whose descriptor MidiInputPort wraps in a FileOutputStream and closes itself. */
        fun openSender(): FileDescriptor {
            val sender = DatagramChannel.open().apply { connect(receiver.localAddress) }
            senders += sender
            return descriptorOf(sender)
        }

        fun drain() {
            while (true) {
                packet.clear()
                receiver.receive(packet) ?: return
                // MidiPortImpl.packData: type 1 (data), the MIDI bytes, then an 8-byte timestamp.
                // Type 2 (flush) carries no data.
                if (packet.position() > 9 && packet.get(0).toInt() == 1) {
                    for (i in 1 until packet.position() - 8) decoder.feed(packet.get(i).toInt() and 0xFF)
                }
            }
        }

        fun close() {
            selector.close()
            receiver.close()
            senders.forEach { runCatching { it.close() } }
        }
    }

    /**
     * Splits a MIDI 1.0 byte stream into messages, also across sends. Running status is logged
     * with its status byte written out. Real-time bytes are logged on their own where they occur.
     */
    private class MessageDecoder {
        private val current = ByteArrayOutputStream()
        private var needed = 0 // bytes still missing from current; -1 while in a SysEx
        private var runningStatus = 0

        fun feed(b: Int) {
            when {
                b >= 0xF8 -> log(byteArrayOf(b.toByte()))
                b == 0xF7 && needed == -1 -> { current.write(b); finish() }
                b >= 0x80 -> {
                    if (current.size() > 0) finish() // an incomplete message, logged as it is
                    runningStatus = if (b < 0xF0) b else 0
                    start(b)
                }
                current.size() == 0 && runningStatus != 0 -> { start(runningStatus); add(b) }
                else -> add(b) // a data byte, or a stray one with no status to belong to
            }
        }

        private fun start(status: Int) {
            current.write(status)
            needed = when (status and 0xF0) {
                0xC0, 0xD0 -> 1
                0xF0 -> when (status) { 0xF0 -> -1; 0xF1, 0xF3 -> 1; 0xF2 -> 2; else -> 0 }
                else -> 2
            }
            if (needed == 0) finish()
        }

        private fun add(b: Int) {
            current.write(b)
            if (needed > 0 && --needed == 0) finish()
        }

        private fun finish() {
            log(current.toByteArray())
            current.reset()
            needed = 0
        }
    }

    /** The FileDescriptor inside the JDK's DatagramChannelImpl (field "fd"), read with Unsafe. */
    private fun descriptorOf(channel: DatagramChannel): FileDescriptor {
        val unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe").apply { isAccessible = true }
        val unsafe = unsafeField.get(null) as sun.misc.Unsafe
        val fdField = channel.javaClass.getDeclaredField("fd")
        return unsafe.getObject(channel, unsafe.objectFieldOffset(fdField)) as FileDescriptor
    }

    private fun unsupported(): Nothing = throw UnsupportedOperationException("not used by AndroidMidiRepository")
}
