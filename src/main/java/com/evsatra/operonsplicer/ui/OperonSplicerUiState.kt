/*
 * Holds one immutable snapshot of the app's state: the active variant and presets, sequencer
 * selection, modulation routing, MIDI and audio status, playback options, announcements and status
 * messages. Every field has a default, so a bare constructor call yields a complete starting
 * state, and a new state comes from the data-class copy() with only the changed fields given.
 */
package com.evsatra.operonsplicer.ui

import com.evsatra.operonsplicer.audio.AudioStatus
import com.evsatra.operonsplicer.midi.MidiDeviceProfile
import com.evsatra.operonsplicer.midi.MidiOutputMode
import com.evsatra.operonsplicer.midi.MidiRoutingState
import com.evsatra.operonsplicer.modulation.ModDestination
import com.evsatra.operonsplicer.modulation.ModSource
import com.evsatra.operonsplicer.presets.DefaultPresets
import com.evsatra.operonsplicer.presets.LaneSoundEntry
import com.evsatra.operonsplicer.presets.VariantPresetEntry
import com.evsatra.operonsplicer.presets.VariantState
import com.evsatra.operonsplicer.sequencer.Pattern

/**
 * Default values are evaluated only when a field is omitted, so each plain construction rebuilds
 * the presets list from DefaultPresets.all(), while copy() carries the existing list over.
 * Nullable fields such as patternClipboard, currentSavedVariantId, activeAnnouncement and
 * clipExportBeats start as null, and message starts as "Ready".
 */
data class OperonSplicerUiState(
    val variant: VariantState = VariantState.default(),
    val screen: AppScreen = AppScreen.Perform,
    val selectedLaneId: String = "A",
    val selectedPatternSlot: Int = 1,
    val patternClipboard: Pattern? = null,
    val fxTab: FxTab = FxTab.Send,
    val modSource: ModSource = ModSource.LFO1,
    val modDestination: ModDestination = ModDestination.FilterCutoff,
    val modAmount: Float = 0.25f,
    val favoritePresetNames: Set<String> = setOf("Neon Minor Drift"),
    val midi: MidiRoutingState = MidiRoutingState(),
    val midiDeviceProfile: MidiDeviceProfile = MidiDeviceProfile.Generic,
    val deviceUiProfile: DeviceUiProfile = DeviceUiProfile.Operon,
    val midiOutputMode: MidiOutputMode = MidiOutputMode.SplitByLane,
    val midiSentCount: Long = 0L,
    val midiLastEvent: String = "No MIDI notes sent yet",
    val audio: AudioStatus = AudioStatus(),
    val midiClockDefaultOn: Boolean = false,
    val autoEp133Mode: Boolean = true,

    val keepScreenAwakeWhilePlaying: Boolean = true,
    val continuePlayingInBackground: Boolean = false,
    val dismissedAnnouncementIds: Set<String> = emptySet(),
    val activeAnnouncement: OneTimeAnnouncement? = null,
    // Built-in presets get ids from their index and variant name.
    val presets: List<VariantPresetEntry> = DefaultPresets.all().mapIndexed { index, preset ->
        VariantPresetEntry("builtin-$index-${preset.metadata.variantName}", preset, false)
    },
    val currentSavedVariantId: String? = null,
    val savedSounds: List<LaneSoundEntry> = emptyList(),
    val soundOperationInProgress: Boolean = false,
    val soundBankMessage: String? = null,
    val canUndoTransform: Boolean = false,
    val clipExportInProgress: Boolean = false,
    val clipExportBeats: Int? = null,
    val message: String = "Ready"
)
