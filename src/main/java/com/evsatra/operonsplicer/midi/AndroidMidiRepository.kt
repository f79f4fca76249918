/*
 * Exposes the system MIDI service as a StateFlow of device input ports and a sender that writes
 * bytes to the one port opened. Device callbacks on the main looper call refresh, which rebuilds
 * the list and keeps the selection only while its device is present. selectOutput closes the
 * current device and opens another asynchronously, numbering each request so a late callback from
 * an older one closes what it opened. shutdown stops the callbacks and closes everything.
 */
package com.evsatra.operonsplicer.midi

import android.content.Context
import android.media.midi.MidiDevice
import android.media.midi.MidiDeviceInfo
import android.media.midi.MidiDeviceStatus
import android.media.midi.MidiInputPort
import android.media.midi.MidiManager
import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AndroidMidiRepository(
    context: Context,
) : MidiRepository {
    /**
     * Null when the platform offers no MIDI service; the methods that use it check for that.
     */
    private val midiManager = context.getSystemService(MidiManager::class.java)
    private val mainHandler = Handler(Looper.getMainLooper())
    private val _state = MutableStateFlow(MidiRoutingState())
    private var device: MidiDevice? = null
    private var inputPort: MidiInputPort? = null
    /** Counts open requests, so only the newest one keeps the device it opens. */
    private var openRequest = 0
    private val deviceCallback = object : MidiManager.DeviceCallback() {
        override fun onDeviceAdded(device: MidiDeviceInfo) {
            refresh()
        }

        override fun onDeviceRemoved(device: MidiDeviceInfo) {
            refresh()
        }

        override fun onDeviceStatusChanged(status: MidiDeviceStatus) {
            refresh()
        }
    }

    init {
        midiManager?.registerDeviceCallback(deviceCallback, mainHandler)
    }

    override val state: StateFlow<MidiRoutingState> = _state.asStateFlow()

    override val sender: MidiPortSender = object : MidiPortSender {
        override fun send(bytes: ByteArray, timestampNanos: Long) {
            try {
                // With no port open the bytes are dropped; a send failure only changes the status
                // text.
                inputPort?.send(bytes, 0, bytes.size, timestampNanos)
            } catch (_: Exception) {
                _state.value = _state.value.copy(status = "MIDI send failed")
            }
        }
    }

    override fun refresh() {
        val manager = midiManager
        if (manager == null) {
            _state.value = MidiRoutingState(status = "Android MIDI unavailable")
            return
        }

        // Only input ports are listed, one entry each, since those are the ports this app sends
        // into.
        val outputs = manager.devices.flatMap { deviceInfo ->
            deviceInfo.ports
                .filter { it.type == MidiDeviceInfo.PortInfo.TYPE_INPUT }
                .map { port ->
                    MidiDeviceInfoUi(
                        id = deviceInfo.id,
                        name = deviceInfo.properties.getString(MidiDeviceInfo.PROPERTY_NAME)
                            ?: "MIDI Device ${deviceInfo.id}",
                        manufacturer = deviceInfo.properties.getString(MidiDeviceInfo.PROPERTY_MANUFACTURER)
                            ?: "Unknown",
                        inputPortNumber = port.portNumber,
                    )
                }
        }

        // A selected device that vanished is closed and the selection cleared; the status then
        // depends only on whether any port is listed.
        val selected = _state.value.selectedDeviceId?.takeIf { id -> outputs.any { it.id == id } }
        if (_state.value.selectedDeviceId != null && selected == null) close()
        _state.value = MidiRoutingState(
            devices = outputs,
            selectedDeviceId = selected,
            status = if (outputs.isEmpty()) "No MIDI device connected" else "MIDI device available",
        )
    }

    override fun selectOutput(deviceUi: MidiDeviceInfoUi?) {
        close()
        // Closing and numbering happen before anything else, so an open still pending for an older
        // request is discarded when its callback arrives.
        val request = ++openRequest

        val manager = midiManager
        if (manager == null) {
            _state.value = _state.value.copy(status = "Android MIDI unavailable")
            return
        }

        if (deviceUi == null) {
            _state.value = _state.value.copy(selectedDeviceId = null, status = "No MIDI device connected")
            return
        }

        val deviceInfo = manager.devices.firstOrNull { it.id == deviceUi.id }
        if (deviceInfo == null) {
            _state.value = _state.value.copy(selectedDeviceId = null, status = "Selected MIDI device disappeared")
            return
        }

        manager.openDevice(deviceInfo, { opened ->
            // A newer selection or shutdown has come since; this device is not kept.
            if (request != openRequest) {
                opened?.close()
                return@openDevice
            }
            if (opened == null) {
                _state.value = _state.value.copy(selectedDeviceId = null, status = "Could not open MIDI device")
                return@openDevice
            }
            device = opened
            // If the port cannot be opened the device is closed again and the selection cleared.
            inputPort = opened.openInputPort(deviceUi.inputPortNumber)
            if (inputPort == null) {
                close()
                _state.value = _state.value.copy(selectedDeviceId = null, status = "Could not open MIDI input port")
                return@openDevice
            }
            _state.value = _state.value.copy(selectedDeviceId = deviceUi.id, status = "MIDI out: ${deviceUi.name}")
        }, mainHandler)
    }

    override fun panic() {
        // Uses a new, empty tracker each time.
        PanicSender(sender, ActiveNoteTracker()).panic()
    }

    /**
     * Closes the port before the device; errors are ignored and both references are cleared
     * regardless.
     */
    fun close() {
        try {
            inputPort?.close()
            device?.close()
        } catch (_: Exception) {
        } finally {
            inputPort = null
            device = null
        }
    }

    override fun shutdown() {
        // Bumping the number makes a pending open callback close the device it receives.
        openRequest++
        close()
        midiManager?.unregisterDeviceCallback(deviceCallback)
    }
}
