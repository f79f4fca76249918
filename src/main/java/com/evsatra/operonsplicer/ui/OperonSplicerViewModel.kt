/*
 * Keeps the whole screen in one MutableStateFlow of OperonSplicerUiState and changes it only
 * through copy-based updates, so every edit replaces the state instead of mutating it. Collectors
 * started in init send each distinct variant to the audio backend, force pad-group MIDI output for
 * the Ep133 profile when asked to, and start or stop background playback. A load job pulls in
 * preferences, presets and saved sounds. Playback runs a coroutine clock that waits one step,
 * optionally sending MIDI clock pulses, then advances the step and sends that step's notes.
 * Recombine and transform results keep the live transport and can be undone once, and preference
 * toggles are saved right after they change state.
 */
package com.evsatra.operonsplicer.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.evsatra.operonsplicer.audio.AndroidAudioClipExporter
import com.evsatra.operonsplicer.audio.AndroidBackgroundPlaybackController
import com.evsatra.operonsplicer.audio.AudioBackend
import com.evsatra.operonsplicer.audio.AudioClipExporter
import com.evsatra.operonsplicer.audio.AudioTrackBackend
import com.evsatra.operonsplicer.audio.BackgroundPlaybackController
import com.evsatra.operonsplicer.audio.ClipExportOptions
import com.evsatra.operonsplicer.audio.ClipExportResult
import com.evsatra.operonsplicer.midi.AndroidMidiRepository
import com.evsatra.operonsplicer.midi.MidiDeviceInfoUi
import com.evsatra.operonsplicer.midi.MidiDeviceProfile
import com.evsatra.operonsplicer.midi.MidiOutputMode
import com.evsatra.operonsplicer.midi.MidiRepository
import com.evsatra.operonsplicer.midi.MidiRouter
import com.evsatra.operonsplicer.midi.MidiRoutingState
import com.evsatra.operonsplicer.modulation.ModDestination
import com.evsatra.operonsplicer.modulation.ModMapping
import com.evsatra.operonsplicer.modulation.ModSource
import com.evsatra.operonsplicer.presets.AppPreferences
import com.evsatra.operonsplicer.presets.FxPalette
import com.evsatra.operonsplicer.presets.AppPreferencesRepository
import com.evsatra.operonsplicer.presets.AppPreferencesStore
import com.evsatra.operonsplicer.presets.LaneSoundRepository
import com.evsatra.operonsplicer.presets.LaneSoundStore
import com.evsatra.operonsplicer.presets.PresetRepository
import com.evsatra.operonsplicer.presets.SoundRecipe
import com.evsatra.operonsplicer.presets.VariantPresetEntry
import com.evsatra.operonsplicer.presets.VariantPresetStore
import com.evsatra.operonsplicer.presets.VariantState
import com.evsatra.operonsplicer.recombine.RecombineDomain
import com.evsatra.operonsplicer.recombine.RecombineEngine
import com.evsatra.operonsplicer.recombine.RecombineLockSet
import com.evsatra.operonsplicer.recombine.RecombineRequest
import com.evsatra.operonsplicer.recombine.RecombineResult
import com.evsatra.operonsplicer.recombine.TransformKind
import com.evsatra.operonsplicer.recombine.TransformRequest
import com.evsatra.operonsplicer.music.HarmonyState
import com.evsatra.operonsplicer.music.NoteName
import com.evsatra.operonsplicer.music.ScaleLibrary
import com.evsatra.operonsplicer.sequencer.DirectionMode
import com.evsatra.operonsplicer.sequencer.Lane
import com.evsatra.operonsplicer.sequencer.PATTERN_SLOT_COUNT
import com.evsatra.operonsplicer.sequencer.Pattern
import com.evsatra.operonsplicer.sequencer.PatternGenerator
import com.evsatra.operonsplicer.sequencer.PatternStep
import com.evsatra.operonsplicer.sequencer.SequencerEngine
import com.evsatra.operonsplicer.sequencer.TransportState
import com.evsatra.operonsplicer.util.SplitMix64
import kotlin.random.Random
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Holds the screen state and wires the app's parts: audio, MIDI, presets, preferences and saved
 * sounds. Every change of the variant reaches the audio backend.
 */
class OperonSplicerViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * internal, so code elsewhere in this module can write it; the screen reads only uiState.
     */
    internal val _uiState = MutableStateFlow(OperonSplicerUiState())
    val uiState: StateFlow<OperonSplicerUiState> = _uiState.asStateFlow()

    private val audio: AudioBackend = AudioTrackBackend()
    private val midiRepository: MidiRepository = AndroidMidiRepository(application)
    /**
     * The router gets a lambda rather than a sender, so it reads whatever sender the repository
     * holds when it calls it.
     */
    internal val midiRouter = MidiRouter { midiRepository.sender }
    private val clipExporter: AudioClipExporter = AndroidAudioClipExporter(application)
    private val presetStore: VariantPresetStore = PresetRepository(application)
    private val preferencesStore: AppPreferencesStore = AppPreferencesRepository(application)
    internal val laneSoundStore: LaneSoundStore = LaneSoundRepository(application.filesDir)
    /**
     * The notification's stop action ends up in stopPlayback, the same path the Stop button takes.
     */
    private val backgroundPlayback: BackgroundPlaybackController = AndroidBackgroundPlaybackController(application) { stopPlayback() }
    /**
     * The coroutine running the step clock; null while stopped.
     */
    private var clockJob: Job? = null
    /**
     * The variant from before the last recombine or transform. Only one level is kept.
     */
    private var undoVariant: VariantState? = null

    init {
        // Audio and MIDI status reach the UI state through these long-lived collectors, which run
        // for the life of viewModelScope.
        viewModelScope.launch { audio.status.collect(AudioStatusCollector(this@OperonSplicerViewModel)) }
        viewModelScope.launch { midiRepository.state.collect(MidiRoutingStateCollector(this@OperonSplicerViewModel)) }
        viewModelScope.launch {
            // distinctUntilChanged compares variants by equality. UI-only changes such as a tab
            // switch send no new snapshot, but every edit of the variant does, including each step
            // advance.
            _uiState.map { it.variant }.distinctUntilChanged().collect { audio.submitSnapshot(it) }
        }
        viewModelScope.launch {
            // Preferences are applied first, so volume, the clock default and the announcement are
            // in place before presets and sounds arrive. Each arrives as a separate update.
            applyPreferences(preferencesStore.load().sanitized())
            val presets = presetStore.loadAll()
            _uiState.update { it.copy(presets = presets) }
            // A failure to read saved sounds leaves an empty list instead of ending this load job
            // before it finishes.
            val sounds = runCatching { laneSoundStore.loadAll() }.getOrDefault(emptyList())
            _uiState.update { it.copy(savedSounds = sounds) }
        }
        viewModelScope.launch {
            // Runs whenever the profile or the auto flag changes. With auto on and the Ep133
            // profile, the output mode is forced to pad groups. Switching to another profile
            // leaves the current mode unchanged.
            _uiState.map { it.midiDeviceProfile to it.autoEp133Mode }.distinctUntilChanged().collect { (profile, auto) ->
                if (auto && profile == MidiDeviceProfile.Ep133) _uiState.update { it.copy(midiOutputMode = MidiOutputMode.Ep133PadGroups) }
            }
        }
        viewModelScope.launch {
            // The service is wanted only while playing with the background option on, and
            // distinctUntilChanged limits setActive to real changes. A failed stop is ignored;
            // only a failed start shows a message.
            _uiState.map { it.variant.transport.isPlaying && it.continuePlayingInBackground }.distinctUntilChanged().collect { active ->
                if (!backgroundPlayback.setActive(active) && active) _uiState.update { it.copy(message = "Background playback unavailable") }
            }
        }
        // Asks for the device list right away; the result reaches the UI through the collector
        // started above.
        midiRepository.refresh()
    }

    /** Puts the preferences, and the state that they feed, in place. */
    private fun applyPreferences(loaded: AppPreferences) {
        // Volume and the clock default are written into the live variant as well as into the UI
        // flags, because the transport reads sendMidiClock from the variant.
        _uiState.update { state ->
            state.copy(
                variant = state.variant.copy(
                    masterVolume = loaded.masterVolume,
                    transport = state.variant.transport.copy(sendMidiClock = loaded.midiClockDefaultOn),
                ),
                midiClockDefaultOn = loaded.midiClockDefaultOn,
                autoEp133Mode = loaded.autoEp133Mode,
                keepScreenAwakeWhilePlaying = loaded.keepScreenAwakeWhilePlaying,
                continuePlayingInBackground = loaded.continuePlayingInBackground,
                favoritePresetNames = loaded.favoritePresetNames,
                dismissedAnnouncementIds = loaded.dismissedAnnouncementIds,
                activeAnnouncement = OperonIntroAnnouncement.pendingFor(loaded.dismissedAnnouncementIds),
            )
        }
    }

    /** What the MIDI part of the screen says: the last event while a device is open, else the status. */
    internal fun midiAvailabilityMessage(midi: MidiRoutingState, lastEvent: String): String =
        if (midi.selectedDeviceId != null) lastEvent else midi.status

    fun setScreen(screen: AppScreen) {
        _uiState.update { it.copy(screen = screen) }
    }

    fun togglePlay() {
        // The choice is made from the live transport, so one control both starts and stops.
        if (_uiState.value.variant.transport.isPlaying) stopPlayback() else startPlayback()
    }

    private fun startPlayback() {
        // The step is reset to 0 before the clock starts, so the first playStep sends step 0.
        updateTransport { it.copy(isPlaying = true, currentStep = 0) }
        audio.start()
        if (_uiState.value.variant.transport.sendMidiClock) midiRouter.sendStart()
        // Any earlier clock is cancelled before the new one is stored, so two loops never run at
        // once.
        clockJob?.cancel()
        clockJob = viewModelScope.launch {
            // Step 0 plays at once; the loop then waits one step before each later step.
            playStep()
            while (isActive) {
                val transport = _uiState.value.variant.transport
                // bpm is read at the top of each pass, so a tempo change takes effect from the
                // next step.
                val stepMillis = SequencerEngine.stepDurationMillis(transport.bpm)
                if (transport.sendMidiClock) {
                    // Six pulses a sixteenth step make 24 a quarter note, spread over the step.
                    repeat(CLOCKS_PER_STEP) { tick ->
                        delay(stepMillis * (tick + 1) / CLOCKS_PER_STEP - stepMillis * tick / CLOCKS_PER_STEP)
                        midiRouter.sendClock()
                    }
                } else {
                    delay(stepMillis)
                }
                // The step advances before notes are sent, so playStep sends the notes of the new
                // step.
                advanceStep()
                playStep()
            }
        }
        // Set after the launch; the loop itself never changes the message.
        _uiState.update { it.copy(message = "Playing") }
    }

    /** Sends the current step's notes to the open MIDI output, each note-off after its gate. */
    private fun playStep() {
        val state = _uiState.value
        // Without an open MIDI output, playStep sends nothing and records nothing.
        if (state.midi.selectedDeviceId == null) return
        val variant = state.variant
        val stepMillis = SequencerEngine.stepDurationMillis(variant.transport.bpm)
        SequencerEngine.eventsForStep(variant.transport, variant.harmony, variant.lanes, variant.transport.currentStep).forEach { event ->
            val sent = midiRouter.sendNoteTarget(event, state.midiOutputMode) ?: return@forEach
            recordMidi(1, "Lane ${event.laneId} note ${sent.note} on channel ${sent.channel}")
            val noteOff = NoteOffAfterGate(stepMillis, event, this, sent)
            // Each note-off runs in its own viewModelScope coroutine rather than inside clockJob,
            // so stopping playback does not cancel pending note-offs.
            viewModelScope.launch { noteOff(this) }
        }
    }

    internal fun stopPlayback() {
        // The clock is cancelled first, so no further step advances or notes occur while the rest
        // shuts down.
        clockJob?.cancel()
        clockJob = null
        audio.stop()
        // MIDI stop goes out only if a clock was being sent. It is read before isPlaying is
        // cleared below, which is why this order matters.
        if (_uiState.value.variant.transport.let { it.isPlaying && it.sendMidiClock }) midiRouter.sendStop()
        updateTransport { it.copy(isPlaying = false) }
        _uiState.update { it.copy(message = "Stopped") }
    }

    fun dismissActiveAnnouncement() {
        val announcement = _uiState.value.activeAnnouncement ?: return
        // The id is added to the dismissed set and then saved, so the announcement stays hidden on
        // later launches.
        _uiState.update { it.copy(dismissedAnnouncementIds = it.dismissedAnnouncementIds + announcement.id, activeAnnouncement = null) }
        savePreferences()
    }

    fun selectLane(laneId: String) {
        _uiState.update { it.copy(selectedLaneId = laneId) }
    }

    fun toggleLaneLock(laneId: String) {
        // Lanes are matched by id; an unknown id leaves every lane unchanged.
        updateVariant { variant ->
            variant.copy(lanes = variant.lanes.map { if (it.id == laneId) it.copy(locked = !it.locked) else it })
        }
    }

    fun toggleStayRelated() {
        updateVariant { it.copy(metadata = it.metadata.copy(stayRelated = !it.metadata.stayRelated)) }
    }

    fun transform(kind: TransformKind) {
        val state = _uiState.value
        val metadata = state.variant.metadata
        // The locks, mutation, drift and stay-related flag all come from the current variant, so
        // each call reflects the latest toggles.
        val request = TransformRequest(kind, metadata.mutation, metadata.drift, lockSet(state.variant), stayRelated = metadata.stayRelated)
        applyResult(RecombineEngine.transform(state.variant, request, activePatternSlot = state.selectedPatternSlot))
    }

    fun recombine(domain: RecombineDomain) {
        val state = _uiState.value
        val metadata = state.variant.metadata
        val request = RecombineRequest(domain, metadata.mutation, metadata.drift, lockSet(state.variant), stayRelated = metadata.stayRelated)
        applyResult(RecombineEngine.recombine(state.variant, request, activePatternSlot = state.selectedPatternSlot))
    }

    /**
     * Same path as recombine, so the result can be undone in the same way.
     */
    fun recombineModulation() = recombine(RecombineDomain.Modulation)

    /** The preset's variant takes over; the transport keeps running and the master volume stays. */
    fun loadPreset(entry: VariantPresetEntry) {
        _uiState.update {
            it.copy(
                variant = entry.state.withTransportOf(it.variant).copy(masterVolume = it.variant.masterVolume),
                currentSavedVariantId = entry.id.takeIf { entry.isUserSaved },
                message = "Loaded ${entry.state.metadata.variantName}",
            )
        }
    }

    fun toggleFavoritePreset(name: String) {
        // Adds the name when it is absent and removes it when it is present.
        _uiState.update { it.copy(favoritePresetNames = it.favoritePresetNames.let { names -> if (name in names) names - name else names + name }) }
        savePreferences()
    }

    /** Saves the current variant as a user preset and makes it the current one. */
    fun stabilize() {
        val variant = _uiState.value.variant
        // variant is captured before the launch, so edits made while saving do not end up in this
        // preset.
        viewModelScope.launch {
            val saved = presetStore.save(variant)
            // The list is read back from the store instead of being patched in memory.
            val presets = presetStore.loadAll()
            _uiState.update {
                it.copy(presets = presets, currentSavedVariantId = saved.id, message = "Stabilized ${variant.metadata.variantName}")
            }
        }
    }

    fun deletePreset(entry: VariantPresetEntry) {
        // An entry that cannot be deleted is ignored, with no message.
        if (!entry.canDelete) return
        viewModelScope.launch {
            val deleted = presetStore.delete(entry)
            val presets = presetStore.loadAll()
            _uiState.update {
                it.copy(
                    presets = presets,
                    currentSavedVariantId = it.currentSavedVariantId.takeUnless { id -> deleted && id == entry.id },
                    message = if (deleted) "Deleted ${entry.state.metadata.variantName}" else "Could not delete ${entry.state.metadata.variantName}",
                )
            }
        }
    }

    fun toggleKeepScreenAwakeWhilePlaying() {
        _uiState.update { it.copy(keepScreenAwakeWhilePlaying = !it.keepScreenAwakeWhilePlaying) }
        savePreferences()
    }

    fun toggleContinuePlayingInBackground() {
        _uiState.update { it.copy(continuePlayingInBackground = !it.continuePlayingInBackground) }
        savePreferences()
    }

    fun setMasterVolume(volume: Float) {
        // Values outside 0..1 are clamped, so 1.3 becomes 1.
        updateVariant { it.copy(masterVolume = volume.coerceIn(0f, 1f)) }
        savePreferences()
    }

    fun resetToDefault() {
        val default = VariantState.default()
        _uiState.update {
            it.copy(
                variant = default.withTransportOf(it.variant).copy(masterVolume = it.variant.masterVolume),
                currentSavedVariantId = null,
                message = "Reset to ${default.metadata.variantName}",
            )
        }
    }

    fun resetAppState() {
        // The defaults replace the preference-backed fields and are saved; presets and the rest of
        // the variant are left alone.
        applyPreferences(AppPreferences())
        savePreferences()
        _uiState.update { it.copy(message = "App state reset") }
    }

    fun refreshMidi() = midiRepository.refresh()

    fun selectMidiOutput(device: MidiDeviceInfoUi?) = midiRepository.selectOutput(device)

    fun setMidiOutputMode(mode: MidiOutputMode) {
        _uiState.update { it.copy(midiOutputMode = mode) }
    }

    fun toggleAutoEp133Mode() {
        _uiState.update { it.copy(autoEp133Mode = !it.autoEp133Mode) }
        savePreferences()
    }

    fun toggleMidiClockDefault() {
        // The new value is computed once, so the UI flag and the transport flag always match.
        val on = !_uiState.value.midiClockDefaultOn
        _uiState.update { it.copy(midiClockDefaultOn = on) }
        updateTransport { it.copy(sendMidiClock = on) }
        savePreferences()
    }

    /** A few notes of the current chord on channel 1; SendMidiTestNoteBlock releases them. */
    fun sendMidiTestNote() {
        val chord = _uiState.value.variant.harmony.currentChord
        // Takes up to three intervals above middle C, offset by the root's pitch class. Example:
        // pitch class 2 with intervals 0, 4 and 7 gives 62, 66 and 69.
        val notes = chord.intervals.take(3).map { 60 + chord.root.pitchClass + it }
        notes.forEach { midiRouter.sendTestNote(1, it) }
        // Each note sent counts as one MIDI event.
        recordMidi(notes.size, "Test notes ${notes.joinToString()} on channel 1")
        val release = SendMidiTestNoteBlock(notes, this)
        viewModelScope.launch { release(this) }
    }

    fun panic() {
        midiRouter.panic()
        audio.panic()
        _uiState.update { it.copy(message = "Panic: all notes off") }
    }

    private fun recordMidi(count: Int, event: String) {
        _uiState.update { it.copy(midiSentCount = it.midiSentCount + count, midiLastEvent = event) }
    }

    fun setFxTab(tab: FxTab) {
        _uiState.update { it.copy(fxTab = tab) }
    }

    fun applyFxPalette(palette: FxPalette) {
        updateVariant { it.copy(fx = palette.fx) }
        _uiState.update { it.copy(message = "FX palette ${palette.name}") }
    }

    fun setModSource(source: ModSource) {
        _uiState.update { it.copy(modSource = source) }
    }

    fun setModDestination(destination: ModDestination) {
        _uiState.update { it.copy(modDestination = destination) }
    }

    fun setModAmount(amount: Float) {
        // The amount is run through ModMapping.sanitized with the current source and destination,
        // so whatever limit it applies to a mapping also applies to the slider value.
        _uiState.update { it.copy(modAmount = ModMapping(it.modSource, it.modDestination, amount).sanitized().amount) }
    }

    /** Lane destinations apply to the selected lane; the others to the whole variant. */
    fun addModMapping() {
        val state = _uiState.value
        // Only destinations whose enum name starts with Lane carry the selected lane id; all
        // others get null.
        val laneId = state.selectedLaneId.takeIf { state.modDestination.name.startsWith("Lane") }
        val mapping = ModMapping(state.modSource, state.modDestination, state.modAmount, laneId).sanitized()
        updateVariant { it.copy(modulation = it.modulation.copy(mappings = it.modulation.mappings + mapping)) }
        _uiState.update { it.copy(message = "Added ${mapping.source} to ${mapping.destination}") }
    }

    fun undoTransform() {
        val previous = undoVariant ?: return
        undoVariant = null
        // Restores the earlier variant but keeps the live transport, then clears the undo state,
        // so a second undo does nothing.
        _uiState.update { it.copy(variant = previous.withTransportOf(it.variant), canUndoTransform = false, message = "Undid the last change") }
    }

    fun selectPatternSlot(slot: Int) {
        // Slots run from 1 to PATTERN_SLOT_COUNT in the UI state, so 0 is stored as 1.
        _uiState.update { it.copy(selectedPatternSlot = slot.coerceIn(1, PATTERN_SLOT_COUNT)) }
        updateSelectedLane { it.withSelectedPatternSlot(slot) }
    }

    fun randomizePattern() {
        val harmony = _uiState.value.variant.harmony
        // A fresh random seed on each call, so repeated taps give different patterns.
        storeInSelectedSlot("Randomized pattern") { lane -> PatternGenerator.generateVaried(lane, harmony, Random.nextLong()) }
    }

    fun clearPattern() {
        // An empty pattern as long as the lane's patternLength, with every step at its defaults.
        storeInSelectedSlot("Cleared pattern") { lane -> Pattern(List(lane.patternLength) { PatternStep() }) }
    }

    fun copyPattern() {
        val lane = selectedLane() ?: return
        _uiState.update { it.copy(patternClipboard = lane.pattern, message = "Copied pattern of lane ${lane.id}") }
    }

    fun pastePattern() {
        val copied = _uiState.value.patternClipboard
        if (copied == null) {
            _uiState.update { it.copy(message = "Nothing to paste: copy a pattern first") }
            return
        }
        // The clipboard is not cleared, so the same pattern can be pasted again into other slots
        // or lanes.
        storeInSelectedSlot("Pasted pattern") { copied }
    }

    fun cycleDirection() {
        // Wraps from the last direction mode back to the first.
        updateSelectedLane { it.copy(direction = DirectionMode.entries[(it.direction.ordinal + 1) % DirectionMode.entries.size]) }
    }

    fun cycleRoot() {
        // Wraps from the last note name back to the first.
        updateHarmony { it.copy(root = NoteName.entries[(it.root.ordinal + 1) % NoteName.entries.size]) }
    }

    fun cycleScale() {
        updateHarmony { harmony ->
            val index = ScaleLibrary.all.indexOfFirst { it.id == harmony.scale.id }
            // An unknown scale id gives index -1, so the cycle restarts at the first scale.
            harmony.copy(scaleId = ScaleLibrary.all[(index + 1) % ScaleLibrary.all.size].id)
        }
    }

    fun toggleChordLock() {
        updateHarmony { it.copy(progression = it.progression.copy(locked = !it.progression.locked)) }
    }

    fun toggleAutoAdvanceChords() {
        updateHarmony { it.copy(autoAdvanceChords = !it.autoAdvanceChords) }
    }

    fun setChordChangeRate(rate: Int) {
        // Rates below 1 become 1, which keeps the modulo in advanceStep valid.
        updateHarmony { it.copy(progression = it.progression.copy(barsPerChord = rate.coerceAtLeast(1))) }
    }

    fun recombineChords() {
        val harmony = _uiState.value.variant.harmony
        // A locked progression is left untouched; only the message reports why.
        if (harmony.progression.locked) {
            _uiState.update { it.copy(message = "Chord progression is locked") }
            return
        }
        val chords = RecombineEngine.chordBank(harmony.root, SplitMix64(Random.nextLong()))
        // The new progression keeps the old bars-per-chord rate and starts again at its first
        // chord.
        updateHarmony { it.copy(progression = chords.copy(barsPerChord = it.progression.barsPerChord), currentChordIndex = 0) }
        _uiState.update { it.copy(message = "Recombined chords") }
    }

    fun saveLaneSound(name: String, tags: Set<String>) {
        val lane = selectedLane() ?: return
        // Without a selected lane nothing is saved and no progress flag is set.
        runSoundOperation(SaveLaneSoundAction(name, lane, tags, this))
    }

    fun toggleLaneSoundFavorite(id: String) {
        val entry = _uiState.value.savedSounds.firstOrNull { it.id == id } ?: return
        runSoundOperation {
            // entry is read before the launch, so the message reflects the favourite state at the
            // moment of the tap.
            laneSoundStore.updateFavorite(id, !entry.favorite)
            if (entry.favorite) "Unstarred ${entry.name}" else "Starred ${entry.name}"
        }
    }

    fun deleteLaneSound(id: String) {
        val entry = _uiState.value.savedSounds.firstOrNull { it.id == id } ?: return
        runSoundOperation {
            laneSoundStore.delete(id)
            "Deleted ${entry.name}"
        }
    }

    fun loadLaneSound(id: String) {
        val entry = _uiState.value.savedSounds.firstOrNull { it.id == id } ?: return
        // Applies to the lane selected at load time. soundBankMessage, not message, reports the
        // result.
        updateSelectedLane { entry.patch.applyTo(it) }
        _uiState.update { it.copy(soundBankMessage = "Loaded ${entry.name}") }
    }

    fun applySoundRecipe(recipe: SoundRecipe) {
        updateSelectedLane { recipe.applyTo(it) }
        _uiState.update { it.copy(message = "Applied recipe ${recipe.name}") }
    }

    /** Renders the clip off the main thread; the message then names the saved files or the failure. */
    fun saveBeatClip(beats: Int, options: ClipExportOptions) {
        // A second request while a render is running is dropped.
        if (_uiState.value.clipExportInProgress) return
        // The variant is captured now, so edits made during the render do not change the clip.
        val variant = _uiState.value.variant
        _uiState.update { it.copy(clipExportInProgress = true, clipExportBeats = beats, message = "Rendering $beats beats") }
        viewModelScope.launch {
            val message = when (val result = clipExporter.exportClip(variant, beats, options)) {
                is ClipExportResult.Saved -> "Saved " + result.files.joinToString { it.displayName }
                is ClipExportResult.Failed -> "Export failed: ${result.reason}"
            }
            _uiState.update { it.copy(clipExportInProgress = false, clipExportBeats = null, message = message) }
        }
    }

    private fun runSoundOperation(action: suspend () -> String) {
        // The progress flag is raised before the store work begins.
        _uiState.update { it.copy(soundOperationInProgress = true) }
        val block = SoundStoreActionBlock(action, this)
        viewModelScope.launch { block(this) }
    }

    /** One step on; at each chord change boundary an unlocked auto-advancing progression moves to its next chord. */
    private fun advanceStep() {
        updateVariant { variant ->
            val step = variant.transport.currentStep + 1
            val harmony = variant.harmony
            val progression = harmony.progression
            // Example: with barsPerChord 2 the chord changes when the new step is 32, 64 and so
            // on. coerceAtLeast(1) keeps the divisor above zero.
            val change = harmony.autoAdvanceChords && !progression.locked && step % (STEPS_PER_BAR * progression.barsPerChord.coerceAtLeast(1)) == 0
            variant.copy(
                transport = variant.transport.copy(currentStep = step),
                harmony = if (change) harmony.copy(currentChordIndex = (harmony.currentChordIndex + 1) % progression.chords.size.coerceAtLeast(1)) else harmony,
            )
        }
    }

    private fun selectedLane(): Lane? = _uiState.value.let { state -> state.variant.lanes.firstOrNull { it.id == state.selectedLaneId } }

    private fun storeInSelectedSlot(message: String, pattern: (Lane) -> Pattern) {
        val slot = _uiState.value.selectedPatternSlot
        // The slot is read before the update, so the message names the same slot that was written.
        updateSelectedLane { it.withPatternStoredInSlot(slot, pattern(it)) }
        _uiState.update { it.copy(message = "$message in slot $slot") }
    }

    fun updateSelectedLane(transform: (Lane) -> Lane) {
        val laneId = _uiState.value.selectedLaneId
        // Lanes are matched by id; when none matches, no lane changes.
        updateVariant { variant -> variant.copy(lanes = variant.lanes.map { if (it.id == laneId) transform(it) else it }) }
    }

    private fun updateHarmony(transform: (HarmonyState) -> HarmonyState) {
        updateVariant { it.copy(harmony = transform(it.harmony)) }
    }

    private fun lockSet(variant: VariantState): RecombineLockSet {
        val locked = variant.lanes.filter { it.locked }.map { it.id }.toSet()
        // Lane locks reach the engine by fixed id: a locked lane named A sets laneA, and likewise
        // for B, C and D.
        return RecombineLockSet(laneA = "A" in locked, laneB = "B" in locked, laneC = "C" in locked, laneD = "D" in locked)
    }

    private fun applyResult(result: RecombineResult) {
        // The pre-change variant is kept for undoTransform and replaces any earlier undo state.
        undoVariant = _uiState.value.variant
        _uiState.update {
            it.copy(variant = result.variant.withTransportOf(it.variant), canUndoTransform = true, message = result.explanation)
        }
    }

    /** Keeps whether the transport plays, where, and with MIDI clock, which a stored or generated variant must not reset. */
    private fun VariantState.withTransportOf(live: VariantState): VariantState =
        copy(
            transport = transport.copy(
                isPlaying = live.transport.isPlaying,
                currentStep = live.transport.currentStep,
                sendMidiClock = live.transport.sendMidiClock,
            ),
        )

    private fun updateTransport(transform: (TransportState) -> TransportState) {
        updateVariant { it.copy(transport = transform(it.transport)) }
    }

    private fun updateVariant(transform: (VariantState) -> VariantState) {
        // MutableStateFlow.update retries the lambda if another update lands first, so the
        // transforms passed here can run more than once.
        _uiState.update { it.copy(variant = transform(it.variant)) }
    }

    /** Keeps the preferences that the state holds. */
    private fun savePreferences() {
        val state = _uiState.value
        // Built from the state read at this moment; a save launched here writes this snapshot even
        // if later edits follow.
        val preferences = AppPreferences(
            masterVolume = state.variant.masterVolume,
            midiClockDefaultOn = state.midiClockDefaultOn,
            autoEp133Mode = state.autoEp133Mode,
            keepScreenAwakeWhilePlaying = state.keepScreenAwakeWhilePlaying,
            continuePlayingInBackground = state.continuePlayingInBackground,
            favoritePresetNames = state.favoritePresetNames,
            dismissedAnnouncementIds = state.dismissedAnnouncementIds,
        ).sanitized()
        // Each save runs in its own coroutine, so two quick toggles start two separate saves.
        viewModelScope.launch { preferencesStore.save(preferences) }
    }

    private companion object {
        const val STEPS_PER_BAR = 16
        const val CLOCKS_PER_STEP = 6
    }

    override fun onCleared() {
        // stopPlayback runs first, so a MIDI stop can still go out before the repository shuts
        // down.
        stopPlayback()
        midiRepository.shutdown()
        audio.stop()
        super.onCleared()
    }
}
