/*
 * Drives the routing screen under Robolectric and checks the MIDI messages that the virtual device
 * logs as hex strings. Each test opens a device through Launcher taps and acts on it. It then
 * reads VirtualMidiDevice.received, using idle to advance the paused main looper so that timed
 * note-offs and transport steps run.
 */
package com.evsatra.operonsplicer.ui

import android.os.Looper
import com.evsatra.operonsplicer.launchApp
import com.evsatra.operonsplicer.midi.MidiOutputMode
import com.evsatra.operonsplicer.onScreen
import com.evsatra.operonsplicer.stubs.Launcher
import com.evsatra.operonsplicer.stubs.VirtualMidiDevice
import com.evsatra.operonsplicer.textOf
import com.evsatra.operonsplicer.viewModel
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RoutingTest {
    @After
    fun forgetDeviceName() {
        // The EP-133 test sets this property, so clearing it keeps later tests on the default
        // device name.
        System.clearProperty(VirtualMidiDevice.NAME_PROPERTY)
    }

    private val received get() = VirtualMidiDevice.received

    /**
     * Runs the main-looper work that falls due within millis, so a release scheduled 350 ms ahead
     * runs only once the idles add up to 350.
     */
    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * The default label is the device name and manufacturer that VirtualMidiDevice uses when no
     * property is set; Launcher.tap waits up to five seconds for each label to show.
     */
    private fun openDevice(label: String = "Virtual MIDI Out (Operon Stand-in)") {
        Launcher.tap("Routing")
        Launcher.tap("Refresh devices")
        Launcher.tap(label)
    }

    @Test
    fun testNoteGoesOutAndIsReleasedAfter350Ms() {
        launchApp().use {
            openDevice()
            assertEquals("MIDI: MIDI out: Virtual MIDI Out", textOf("midi_status"))
            Launcher.tap("Send test note")
            // These are note-ons (status 90) at velocity 0x64 for notes 0x45, 0x48 and 0x4C, that
            // is 69, 72 and 76.
            assertEquals(listOf("90 45 64", "90 48 64", "90 4C 64"), received)
            idle(200)
            assertEquals(3, received.size)
            // At 200 + 150 = 350 ms, the three note-offs (status 80, velocity 0) follow.
            idle(150)
            assertEquals(listOf("80 45 00", "80 48 00", "80 4C 00"), received.drop(3))
            assertTrue(textOf("midi_sent").startsWith("Sent 3 · Test notes 69, 72, 76"))
        }
    }

    @Test
    fun playWithClockSendsStartPulsesNotesAndStop() {
        launchApp().use { app ->
            openDevice()
            // Labels show the current state, so this tap switches the clock on.
            Launcher.tap("MIDI clock: off")
            Launcher.tap("Play")
            while (app.viewModel.uiState.value.variant.transport.currentStep < 8) idle(5)
            Launcher.tap("Stop")
            idle(2_000)
            val messages = received
            assertEquals("FA", messages.first())
            // FA is MIDI Start and FC is Stop; FC being the last one-byte message shows that the
            // clock pulses (F8) end with Stop, even after 2 s more of idling.
            assertEquals("FC", messages.last { it.length == 2 })
            assertEquals(8 * 6, messages.count { it == "F8" })
            // substring(1, 5) keeps the channel nibble and the note: "91 3C 64" and "81 3C 00"
            // both give "1 3C", so the sorted lists match only if each note-on got a note-off.
            val noteOns = messages.filter { it.startsWith("9") }.map { it.substring(1, 5) }
            val noteOffs = messages.filter { it.startsWith("8") }.map { it.substring(1, 5) }
            assertTrue(noteOns.isNotEmpty())
            assertEquals(noteOns.sorted(), noteOffs.sorted())
            assertTrue(app.viewModel.uiState.value.midiSentCount >= noteOns.size)
        }
    }

    @Test
    fun panicReleasesWhatIsStillSounding() {
        launchApp().use { app ->
            openDevice()
            Launcher.tap("Send test note")
            VirtualMidiDevice.clear()
            Launcher.tap("Panic")
            // Panic sends three note-offs, then controllers 64, 123 and 120 at 0 (sustain off, all
            // notes off, all sound off) on each of 16 channels, for 3 + 16 × 3 messages.
            assertEquals(listOf("80 45 00", "80 48 00", "80 4C 00", "B0 40 00", "B0 7B 00", "B0 78 00"), received.take(6))
            assertEquals(3 + 16 * 3, received.size)
        }
    }

    @Test
    fun ep133IsDetectedOnlyWhileAutoModeIsOn() {
        System.setProperty(VirtualMidiDevice.NAME_PROPERTY, "EP-133 K.O. II")
        launchApp().use { app ->
            Launcher.tap("Routing")
            // Tapping "on" turns auto detection off, so the EP-133 is chosen without it and the
            // mode stays SplitByLane.
            Launcher.tap("Auto EP-133: on")
            openDevice("EP-133 K.O. II (Operon Stand-in)")
            assertEquals(MidiOutputMode.SplitByLane, app.viewModel.uiState.value.midiOutputMode)
            Launcher.tap("Auto EP-133: off")
            assertEquals(MidiOutputMode.Ep133PadGroups, app.viewModel.uiState.value.midiOutputMode)
            assertTrue(onScreen("EP-133 K.O. II") && onScreen("EP-133 MODE") && onScreen("A 36-47  B 48-59  C 60-71  D 72-83"))
            Launcher.tap("Play")
            while (app.viewModel.uiState.value.variant.transport.currentStep < 4) idle(5)
            Launcher.tap("Stop")
            val laneRanges = mapOf('A' to 36..47, 'B' to 48..59, 'C' to 60..71, 'D' to 72..83)
            // Characters 3 to 5 are the note byte, so "90 24 64" gives 0x24 = 36, which falls
            // inside lane A's range.
            val played = received.filter { it.startsWith("90") }.map { it.substring(3, 5).toInt(16) }
            assertTrue(played.isNotEmpty() && played.all { note -> laneRanges.values.any { note in it } })
        }
    }
}
