/*
 * Generates the samples of one note, one render() call per output sample. trigger() takes the
 * lane's engine, waveform and tone settings, clamps them, derives filter, envelope and per-engine
 * coefficients, clears per-note state and seeds the noise generator. render() then runs the
 * envelope, the chosen engine, drive into a soft clip, a low-pass and the velocity and headroom
 * gains. release() starts a fade that clears active when it ends, while kill() stops at once.
 * Volume, pan and FX send sit in fields that the voice pool reads after each sample, and phaseA to
 * phaseD and the delay and filter states take a different role in each engine.
 */
package com.evsatra.operonsplicer.audio.synth

import com.evsatra.operonsplicer.sequencer.EngineType
import com.evsatra.operonsplicer.sequencer.Lane
import com.evsatra.operonsplicer.sequencer.NoteEvent
import com.evsatra.operonsplicer.sequencer.Waveform
import com.evsatra.operonsplicer.util.midiNoteToFrequency
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.absoluteValue
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.round
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * One full turn in radians; sinTau multiplies a phase in 0..1 by it.
 */
private const val TAU = 6.2831855f
/**
 * Upper bound on every per-sample phase step taken through phaseDelta, so no partial rises above
 * 0.45 of the sample rate; small steps also let advancePhase wrap with one subtraction.
 */
private const val MAX_PHASE_DELTA = 0.45f
/**
 * Final gain applied in render, and also the bound its output is clamped to.
 */
private const val VOICE_HEADROOM = 0.42f
private const val QUARTER_PI = 0.7853982f
/**
 * Gain of each side at centre pan, so default routing is equal-power.
 */
private const val SQRT_HALF = 0.70710677f

/**
 * A synth voice that cannot break: every core function, implemented one sample at a time.
 */
internal class SynthVoice {
    /**
     * True from trigger until the release fade ends, kill runs or a non-finite sample appears;
     * render returns 0 while it is false, and VoicePool reuses inactive voices first.
     */
    var active = false
        private set

    /**
     * Set by release; it switches nextEnvelope to the fade and stops new particle collisions.
     */
    private var released = false
    private var laneId = ""
    private var engineType = EngineType.SimpleSynth
    private var waveform = Waveform.Saw
    /**
     * Routing that VoicePool reads after each render; configureRouting sets it and silenceRouting
     * zeroes volume and send.
     */
    internal var laneVolume = 0.65f
        private set
    internal var panGainL = SQRT_HALF
        private set
    internal var panGainR = SQRT_HALF
        private set
    internal var laneFxSend = 0.35f
        private set

    /**
     * Four oscillator phases in 0..1 whose roles differ per engine; trigger restores these start
     * values, so every note begins from the same phases.
     */
    private var phaseA = 0f
    private var phaseB = 0.173f
    private var phaseC = 0.397f
    private var phaseD = 0.659f
    /**
     * basePhaseDelta is the fundamental's phase step per sample; e.g. 440 Hz at 48 kHz gives about
     * 0.00917, and phaseDelta scales it by a ratio.
     */
    private var frequency = 440f
    private var basePhaseDelta = frequency / 48_000f
    /**
     * Duty cycle for Square shapes, 0.18..0.82 from timbre.
     */
    private var pulseWidth = 0.5f
    private var velocityGain = 0.7f
    private var sampleRate = 48_000f

    /**
     * Envelope timing in samples; ageSamples counts every rendered sample since trigger and also
     * drives the time-based engines, while releaseAgeSamples counts only after release.
     */
    private var ageSamples = 0L
    private var attackSamples = 1L
    private var decaySamples = 1L
    private var sustain = 0.5f
    private var releaseSamples = 1L
    /**
     * Envelope level captured by release, the height the release curve falls from.
     */
    private var releaseStart = 0f
    private var env = 0f
    private var releaseAgeSamples = 0L

    /**
     * Unit filter setting; configureFilter turns it into filterCoefficient, and several engines
     * also read it directly as a tone control.
     */
    private var cutoff = 0.5f
    private var filterCoefficient = 0.2f
    private var filterStateA = 0f
    private var filterStateB = 0f
    private var driveAmount = 1f
    private var timbre = 0.4f
    private var noiseLow = 0f
    private var noiseBand = 0f
    /**
     * State of the linear congruential noise; trigger reseeds it, so the same lane seed, note,
     * velocity and step give the same noise.
     */
    private var noiseState = 0x1234_ABCD

    /**
     * Delay line shared by the string and waveguide engines, with only the first stringLength
     * entries in use; each entry carries the generation that wrote it, so readStringBuffer treats
     * entries left from earlier notes as zero.
     */
    private val stringBuffer = FloatArray(STRING_BUFFER_SIZE)
    private val stringBufferGenerations = IntArray(STRING_BUFFER_SIZE)
    private var stringBufferGeneration = 0
    private var stringLength = 2
    private var stringIndex = 0
    private var stringExcitationRemaining = 0

    /**
     * Source table from the companion object, shared by every voice and only read; each voice
     * keeps just its own read positions.
     */
    private val grainBuffer = PROCEDURAL_GRAIN_BUFFER
    private var grainStartA = 0
    private var grainStartB = GRAIN_BUFFER_SIZE / 2
    private var grainReadPositionA = 0f
    private var grainReadPositionB = GRAIN_BUFFER_SIZE / 2f
    private var grainAgeA = 0
    private var grainAgeB = 1
    private var grainDuration = 2
    private var grainReadIncrement = 1f

    /**
     * The loop table is shared the same way; loopLength limits how much of it one note uses.
     */
    private val loopBuffer = PROCEDURAL_LOOP_BUFFER
    private var loopLength = LOOP_BUFFER_SIZE
    private var loopReadPosition = 0f
    private var loopReadIncrement = 1f
    private var memoryState = 0f

    private var formantA = 0f
    private var formantB = 0f
    private var formantC = 0f
    private var loFiHeld = 0f
    private var loFiCounter = 0
    /**
     * Coefficients from configureResonantBass and the two integrator states of resonantBass's
     * filter; trigger clears the states but not the coefficients, which configureResonantBass
     * recomputes.
     */
    private var resonantBassA1 = 1f
    private var resonantBassA2 = 0f
    private var resonantBassA3 = 0f
    private var resonantBassIc1 = 0f
    private var resonantBassIc2 = 0f
    private var resonantBassOutput = 0f
    /**
     * Break point and slopes for phaseDistortion, set in configurePhaseDistortion.
     */
    private var phaseWarpPoint = 0.5f
    private var phaseWarpRise = 1f
    private var phaseWarpFall = 1f
    /**
     * The last two outputs of each resonator in modalMembrane; the coefficient and squared-radius
     * fields set each one's pitch and decay.
     */
    private var modalStateA1 = 0f
    private var modalStateA2 = 0f
    private var modalStateB1 = 0f
    private var modalStateB2 = 0f
    private var modalStateC1 = 0f
    private var modalStateC2 = 0f
    private var modalCoefficientA = 0f
    private var modalCoefficientB = 0f
    private var modalCoefficientC = 0f
    private var modalRadiusSquaredA = 0f
    private var modalRadiusSquaredB = 0f
    private var modalRadiusSquaredC = 0f
    private var bitLogicSmoothed = 0f
    private var delayDampingState = 0f
    private var physicalExciterState = 0f

    /**
     * scannedTable holds the shape being left and scannedTarget the one being reached;
     * scannedWavetable crossfades between them.
     */
    private val scannedTable = FloatArray(SCANNED_TABLE_SIZE)
    private val scannedTarget = FloatArray(SCANNED_TABLE_SIZE)
    private val scannedModeWeights = FloatArray(SCANNED_MODE_COUNT)
    private val scannedModeDepths = FloatArray(SCANNED_MODE_COUNT)
    private val scannedModePhases = FloatArray(SCANNED_MODE_COUNT)
    private var scannedMotionRate = 0f
    private var scannedUpdatePosition = 0

    /**
     * Three damped complex oscillators for particleResonator: each step multiplies a state by its
     * rotation, whose length below 1 makes it decay.
     */
    private val particleReal = FloatArray(3)
    private val particleImaginary = FloatArray(3)
    private val particleRotationReal = FloatArray(3)
    private val particleRotationImaginary = FloatArray(3)
    private val particleModeGains = FloatArray(3)
    private var particleCollisionProbability = 0f
    private var particleCollisionGain = 0f

    fun trigger(event: NoteEvent, lane: Lane, sr: Int) = trigger(
        laneId = event.laneId,
        note = event.note,
        velocity = event.velocity,
        stepIndex = event.stepIndex,
        lane = lane,
        sr = sr,
    )

    /**
     * Prepares the voice for a new note and makes it active at once; state from any previous note,
     * an unfinished release included, is overwritten, so calling it on a sounding voice restarts
     * it without a fade.
     */
    fun trigger(laneId: String, note: Int, velocity: Int, stepIndex: Int, lane: Lane, sr: Int) {
        active = true
        released = false
        this.laneId = laneId
        engineType = lane.engineType
        waveform = lane.waveform
        // Clamped to 8000..192000 before any coefficient or sample count is derived from it.
        sampleRate = sr.coerceIn(8_000, 192_000).toFloat()

        // A non-finite pitch falls back to 440 Hz; every pitch is held between 8 Hz and 0.45 of
        // the sample rate, e.g. 21600 Hz at 48 kHz.
        val requestedFrequency = midiNoteToFrequency(note)
        frequency = if (requestedFrequency.isFinite()) {
            requestedFrequency.coerceIn(8f, sampleRate * 0.45f)
        } else 440f.coerceAtMost(sampleRate * 0.45f)
        basePhaseDelta = frequency / sampleRate
        // Velocity 0..127 maps to 0..1 and scales the final output linearly; e.g. 64 gives about
        // 0.504.
        velocityGain = velocity.coerceIn(0, 127) / 127f
        timbre = safeUnit(lane.timbre, 0.4f)
        cutoff = safeUnit(lane.filterCutoff, 0.5f)
        val velocityExpression = safeUnit(lane.velocityExpression, 0f)
        // velocityCentered runs from -1 at velocity 0 to +1 at 127, so expression brightens loud
        // notes and darkens soft ones; e.g. velocity 127 with expression 1 raises cutoff by 0.28
        // and timbre by 0.22.
        val velocityCentered = velocityGain * 2f - 1f
        if (velocityExpression > 0f) {
            cutoff = (cutoff + velocityCentered * velocityExpression * 0.28f).coerceIn(0f, 1f)
            timbre = (timbre + velocityCentered * velocityExpression * 0.22f).coerceIn(0f, 1f)
        }
        // Timbre 0 gives width 0.18 and drive 1, timbre 1 gives 0.82 and 2.15; expression then
        // scales drive by 0.7..1.3.
        pulseWidth = (0.18f + timbre * 0.64f).coerceIn(0.18f, 0.82f)
        driveAmount = 1f + timbre * 1.15f
        if (velocityExpression > 0f) driveAmount *= 1f + velocityCentered * velocityExpression * 0.30f

        // These read frequency, sampleRate, cutoff and timbre, so they must run after the velocity
        // adjustments above.
        configureFilter()
        configureResonantBass()
        configurePhaseDistortion()
        configureModalMembrane()
        configureRouting(lane)

        // Envelope times become sample counts of at least 1; with expression, loud notes shorten
        // the attack, e.g. velocity 127 and expression 1 keep 35% of it, while soft notes lengthen
        // it up to the 4 s cap.
        attackSamples = secondsToSamples(lane.attack, 0.01f, maximumSeconds = 4f)
        if (velocityExpression > 0f) {
            attackSamples = (attackSamples * (1f - velocityCentered * velocityExpression * 0.65f))
                .toLong()
                .coerceIn(1L, (sampleRate * 4f).toLong())
        }
        decaySamples = secondsToSamples(lane.decay, 0.18f, maximumSeconds = 8f)
        sustain = safeUnit(lane.sustain, 0.5f)
        releaseSamples = secondsToSamples(lane.release, 0.18f, maximumSeconds = 12f)
        // Per-note state is cleared so nothing from the previous note leaks into the envelope,
        // filters or resonators; string contents are invalidated by generation in
        // prepareStringBuffer instead.
        ageSamples = 0L
        env = 0f
        releaseAgeSamples = 0L
        releaseStart = 0f
        phaseA = 0f
        phaseB = 0.173f
        phaseC = 0.397f
        phaseD = 0.659f
        filterStateA = 0f
        filterStateB = 0f

        noiseLow = 0f
        noiseBand = 0f
        formantA = 0f
        formantB = 0f
        formantC = 0f
        loFiHeld = 0f
        loFiCounter = 0
        memoryState = 0f
        resonantBassIc1 = 0f
        resonantBassIc2 = 0f
        resonantBassOutput = 0f
        modalStateA1 = 0f
        modalStateA2 = 0f
        modalStateB1 = 0f
        modalStateB2 = 0f
        modalStateC1 = 0f
        modalStateC2 = 0f
        bitLogicSmoothed = 0f
        delayDampingState = 0f
        physicalExciterState = 0f

        // Set after the resets and before the prepare steps below, because prepareGrainBuffer and
        // prepareScannedWavetable draw from this noise.
        noiseState = deterministicSeed(lane.soundSeed ?: lane.seed, note, velocity, stepIndex)

        when (engineType) {
            // Only the plucked string gets an excitation burst; the other delay-line engines start
            // from silence and are driven on every sample.
            EngineType.KarplusPluck -> prepareStringBuffer(plucked = true)
            EngineType.WaveguideBrass,
            EngineType.BowedString,
            EngineType.CombResonator,
            -> prepareStringBuffer(plucked = false)
            EngineType.GranularTexture -> prepareGrainBuffer()
            EngineType.MemoryLooper -> prepareLoopBuffer()
            EngineType.ScannedWavetable -> prepareScannedWavetable()
            EngineType.ParticleResonator -> prepareParticleResonator()
            else -> Unit
        }
    }

    /**
     * Ignored when inactive or already releasing, so repeated calls do not restart the fade; the
     * fade starts from the current envelope level, even mid-attack.
     */
    fun release() {
        if (!active || released) return
        released = true
        releaseStart = env
        releaseAgeSamples = 0L
    }

    /**
     * Stops at once without a fade; render returns 0 from the next call.
     */
    fun kill() {
        active = false
        released = false
        env = 0f
    }

    /**
     * Compares lane ids only; a voice keeps its id after going inactive, so inactive voices can
     * match too.
     */
    fun belongsTo(id: String): Boolean = laneId == id

    /**
     * Updates the routing while the voice plays, keeping the oscillator state, the filter
     * coefficients and the string buffer identity in place.
     */
    internal fun updateRouting(lane: Lane, audible: Boolean) { configureRouting(lane, audible) }

    /**
     * Used for a voice whose lane is gone: volume and send drop to zero while pan and the note
     * itself keep running.
     */
    internal fun silenceRouting() {
        laneVolume = 0f
        laneFxSend = 0f
    }

    /**
     * One sample: envelope first, then the engine, drive into softClip, lowPass, then envelope,
     * velocity and headroom gains.
     */
    fun render(): Float {
        if (!active) return 0f

        val env01 = nextEnvelope()
        // nextEnvelope can finish the release and clear active, so that sample is skipped.
        if (!active) return 0f

        val rawSample = when (engineType) {
            EngineType.KarplusPluck -> karplusPluck()
            EngineType.WaveguideBrass -> waveguideBrass()
            EngineType.BowedString -> bowedString()
            EngineType.CombResonator -> combResonator()
            EngineType.GranularTexture -> granularTexture()
            EngineType.MemoryLooper -> memoryLooper()
            EngineType.ScannedWavetable -> scannedWavetable()
            EngineType.ParticleResonator -> particleResonator()
            EngineType.SimpleSynth -> simpleSynth()
            EngineType.FMSynthLite -> fmSynth()
            EngineType.SupersawLite -> supersaw()
            EngineType.Drone -> drone()
            EngineType.NoiseTexture -> noiseTexture()
            EngineType.MidiOnly -> 0f
            EngineType.WaveSample -> waveSample()
            EngineType.PingFilterDrum -> pingFilterDrum()
            EngineType.LoFiOscillator -> loFiOscillator()
            EngineType.ResonantBell -> resonantBell()
            EngineType.PhaseFoldLead -> phaseFoldLead()
            EngineType.FormantPad -> formantPad()
            EngineType.AdditiveOrgan -> additiveOrgan()
            EngineType.HardSyncLead -> hardSyncLead()
            EngineType.ResonantBass -> resonantBass()
            EngineType.PhaseDistortion -> phaseDistortion()
            EngineType.VosimVoice -> vosimVoice()
            EngineType.ModalMembrane -> modalMembrane()
            EngineType.RingCluster -> ringCluster()
            EngineType.BitLogic -> bitLogic()
            EngineType.WaveTerrain -> waveTerrain()
            EngineType.VectorMorph -> vectorMorph()
        }

        // Drive is applied before the clip, so more drive flattens peaks more; softClip bounds the
        // value to ±0.8 before the filter.
        val shaped = lowPass(softClip(rawSample * driveAmount))
        // Advanced after the engine ran, so every engine sees 0 on the first sample of a note.
        ageSamples++

        val output = shaped * env01 * velocityGain * VOICE_HEADROOM
        // A NaN or infinite result stops the voice instead of reaching the mix.
        if (!output.isFinite()) {
            kill()
            return 0f
        }
        return output.coerceIn(-VOICE_HEADROOM, VOICE_HEADROOM)
    }

    /**
     * Plucked string: for the first stringLength samples it writes and outputs a burst of noise
     * and waveform; after that each sample averages the current and next entries, scales by a loss
     * below 1 and writes back, so the pattern repeats every stringLength samples and fades. E.g.
     * 440 Hz at 48 kHz gives a 109-sample loop.
     */
    private fun karplusPluck(): Float {
        // next wraps to 0 at the end of the used part of the buffer.
        val next = if (stringIndex + 1 >= stringLength) 0 else stringIndex + 1
        if (stringExcitationRemaining > 0) {
            val normalizedPosition = stringIndex.toFloat() / stringLength
            val noise = nextNoise()
            val wavePulse = staticWave(waveform, normalizedPosition, noise)
            val excitation = (noise * (0.72f - timbre * 0.24f) + wavePulse * (0.18f + timbre * 0.34f)) * 0.82f
            writeStringBuffer(stringIndex, excitation)
            stringIndex = next
            stringExcitationRemaining--
            return excitation * 0.92f
        }

        val current = readStringBuffer(stringIndex)
        // blend of 0.42..0.58 weights the two neighbours; the loss is 0.948..0.994 from timbre,
        // then held to 0.94..0.995.
        val blend = 0.42f + timbre * 0.16f
        val neighborhood = readStringBuffer(next) * blend + current * (1f - blend)
        val brightnessLoss = 0.948f + timbre * 0.046f
        // During the first 18 ms a tiny noise, fading linearly to zero, is added to the feedback.
        val bounceNoise = if (ageSamples < (sampleRate * 0.018f).toLong()) {
            nextNoise() * 0.0025f * (1f - ageSamples / (sampleRate * 0.018f))
        } else 0f
        val feedback = neighborhood * brightnessLoss.coerceIn(0.94f, 0.995f) + bounceNoise
        writeStringBuffer(stringIndex, feedback.coerceIn(-1f, 1f))
        stringIndex = next
        return current * 0.92f
    }

    /**
     * Main oscillator plus a second at twice the frequency, mixed at 4%..22% by timbre; Noise in
     * the second layer is replaced by Sine.
     */
    private fun simpleSynth(): Float {
        val primaryDelta = phaseDelta(1f)
        val harmonicDelta = phaseDelta(2f)
        val primary = oscillatorSample(waveform, phaseA, primaryDelta)
        val harmonicWave = if (waveform == Waveform.Noise) Waveform.Sine else waveform
        val harmonic = oscillatorSample(harmonicWave, phaseB, harmonicDelta)
        phaseA = advancePhase(phaseA, primaryDelta)
        phaseB = advancePhase(phaseB, harmonicDelta)
        val harmonicMix = 0.04f + timbre * 0.18f
        return primary * (1f - harmonicMix) + harmonic * harmonicMix
    }

    /**
     * Phase modulation: a modulator at 0.5..4 times pitch, plus a sine side band, offsets the
     * carrier's phase by up to 0.25 of a cycle, and a sine an octave down is added. wrapPhase is
     * needed because the offset can push the phase below 0 or past 1.
     */
    private fun fmSynth(): Float {
        val carrierDelta = phaseDelta(1f)
        val modulatorRatio = 0.5f + timbre * 3.5f
        val modulatorDelta = phaseDelta(modulatorRatio)
        val sideDelta = phaseDelta(1.5f + timbre)
        val modulatorWave = oscillatorSample(waveform, phaseB, modulatorDelta)
        val sideBand = sinTau(phaseC)
        val modulationIndex = 0.025f + timbre * 0.19f
        val phaseOffset = modulationIndex * modulatorWave + sideBand * timbre * 0.035f
        val carrier = sinTau(wrapPhase(phaseA + phaseOffset))
        val subSine = sinTau(phaseD) * (0.12f - timbre * 0.05f)
        phaseA = advancePhase(phaseA, carrierDelta)
        phaseB = advancePhase(phaseB, modulatorDelta)
        phaseC = advancePhase(phaseC, sideDelta)
        phaseD = advancePhase(phaseD, phaseDelta(0.5f))
        return carrier * 0.88f + subSine
    }

    /**
     * Three band-limited saws, one at pitch and two detuned by ±0.25%..±2.05% from timbre, plus
     * the chosen waveform an octave below.
     */
    private fun supersaw(): Float {
        val detune = 0.0025f + timbre * 0.018f
        val mainDelta = phaseDelta(1f)
        val upDelta = phaseDelta(1f + detune)
        val downDelta = phaseDelta(1f - detune)
        val subDelta = phaseDelta(0.5f)
        val center = bandLimitedSaw(phaseA, mainDelta)
        val up = bandLimitedSaw(phaseB, upDelta)
        val down = bandLimitedSaw(phaseC, downDelta)
        val sub = oscillatorSample(waveform, phaseD, subDelta)
        phaseA = advancePhase(phaseA, mainDelta)
        phaseB = advancePhase(phaseB, upDelta)
        phaseC = advancePhase(phaseC, downDelta)
        phaseD = advancePhase(phaseD, subDelta)
        return center * 0.38f + up * 0.25f + down * 0.25f + sub * 0.12f
    }

    /**
     * Triangle an octave down, the core waveform with slight vibrato from a 0.07 Hz sine in
     * phaseD, and a sine at 1.4983 times the frequency.
     */
    private fun drone(): Float {
        val subDelta = phaseDelta(0.5f)
        val coreDelta = phaseDelta(1f)
        val fifthDelta = phaseDelta(1.4983f)
        val shimmerLfo = sinTau(phaseD)
        val sub = triangle(phaseA)
        val core = oscillatorSample(waveform, phaseB, coreDelta)
        val fifth = sinTau(phaseC)
        phaseA = advancePhase(phaseA, subDelta)
        // Vibrato depth is at most 0.15% of the step, reached at timbre 1.
        phaseB = advancePhase(phaseB, coreDelta * (1f + shimmerLfo * timbre * 0.0015f))
        phaseC = advancePhase(phaseC, fifthDelta)
        phaseD = advancePhase(phaseD, 0.07f / sampleRate)
        return sub * 0.48f + core * (0.34f + timbre * 0.08f) + fifth * 0.16f
    }

    /**
     * Two one-pole smoothers follow the same white noise at different rates; noiseLow is the slow
     * one, and white minus the faster one leaves the high part. A waveform at 0.5..2 times pitch
     * is mixed in, less as timbre rises.
     */
    private fun noiseTexture(): Float {
        val white = nextNoise()
        val lowAlpha = 0.006f + timbre * 0.045f
        val bandAlpha = 0.05f + timbre * 0.22f
        noiseLow += (white - noiseLow) * lowAlpha
        noiseBand += (white - noiseBand) * bandAlpha
        val high = white - noiseBand
        val colorDelta = phaseDelta(0.5f + timbre * 1.5f)
        val color = oscillatorSample(waveform, phaseA, colorDelta)
        phaseA = advancePhase(phaseA, colorDelta)
        return noiseLow * 0.62f + high * (0.18f + timbre * 0.32f) + color * (0.28f - timbre * 0.08f)
    }

    /**
     * Reads the shared PROCEDURAL_WAVETABLE at the note and at half of it with interpolation, plus
     * a waveform at twice pitch whose share grows with timbre.
     */
    private fun waveSample(): Float {
        val mainDelta = phaseDelta(1f)
        val subDelta = phaseDelta(0.5f)
        val colorDelta = phaseDelta(2f)
        val sample = readWavetable(phaseA)
        val sub = readWavetable(phaseB)
        val color = oscillatorSample(waveform, phaseC, colorDelta)
        phaseA = advancePhase(phaseA, mainDelta)
        phaseB = advancePhase(phaseB, subDelta)
        phaseC = advancePhase(phaseC, colorDelta)
        val colorAmount = 0.08f + timbre * 0.18f
        return sample * (0.72f - colorAmount * 0.2f) + sub * 0.18f + color * colorAmount
    }

    /**
     * A sine body whose pitch ratio starts high and falls as 1 + k/(1+age/T)² over a transient T
     * of 4..10 ms, with amplitude 1/(1 + rate·seconds), plus a waveform ping fading out in 14 ms.
     * E.g. timbre 0.4 starts the body at 1 + 9 = 10 times the note, subject to the phaseDelta cap.
     */
    private fun pingFilterDrum(): Float {
        val ageSeconds = ageSamples.toFloat() / sampleRate
        val transientLength = (0.004f + timbre * 0.006f) * sampleRate
        val transient = 1f + ageSamples / transientLength
        val pitchSweep = 1f + (5f + timbre * 10f) / (transient * transient)
        val bodyDelta = phaseDelta(pitchSweep)
        val transientDelta = phaseDelta((1.7f * pitchSweep).coerceAtMost(12f))
        val body = sinTau(phaseA) * (1f / (1f + (15f - timbre * 7f) * ageSeconds))
        val ping = oscillatorSample(waveform, phaseB, transientDelta) * (1f - ageSamples / (sampleRate * 0.014f)).coerceIn(0f, 1f)
        phaseA = advancePhase(phaseA, bodyDelta)
        phaseB = advancePhase(phaseB, transientDelta)
        return body * 0.88f + ping * (0.08f + timbre * 0.12f)
    }

    /**
     * Sample-and-hold quantizer: when the counter runs out it takes the waveform, rounds it to
     * steps of 1/bitLevels and holds it; timbre 0 gives a new value every 2 samples at 256 levels,
     * timbre 1 every 20 samples at 24 levels. phaseA keeps advancing while a value is held.
     */
    private fun loFiOscillator(): Float {
        val coreDelta = phaseDelta(1f)
        if (loFiCounter <= 0) {
            val analog = oscillatorSample(waveform, phaseA, coreDelta)
            val bitLevels = 24f + (1f - timbre) * 232f
            val rounded = round(analog * bitLevels)
            loFiHeld = rounded / bitLevels
            loFiCounter = 1 + (timbre * 18f).toInt()
        } else {
            loFiCounter--
        }
        val alias = sinTau(phaseB) * timbre * 0.07f
        phaseA = advancePhase(phaseA, coreDelta)
        phaseB = advancePhase(phaseB, phaseDelta(1.5f + timbre * 0.5f))
        return loFiHeld * 0.92f + alias
    }

    /**
     * Three sine partials, at 1, 2.414..2.634 and 3.01..4.11 times pitch, each fading as 1/(1 +
     * rate·seconds) at its own rate, plus a strike at four times pitch that fades out in 12 ms.
     */
    private fun resonantBell(): Float {
        val age = ageSamples.toFloat() / sampleRate
        val fundamentalDelta = phaseDelta(1f)
        val inharmonicDelta = phaseDelta(2.414f + timbre * 0.22f)
        val highDelta = phaseDelta(3.01f + timbre * 1.1f)
        val strikeDelta = phaseDelta(4f)

        val fundamental = sinTau(phaseA) * (1f / (1f + age * 0.42f))
        val inharmonic = sinTau(phaseB) * (1f / (1f + age * (1.2f + timbre)))
        val highPartial = sinTau(phaseC) * (1f / (1f + age * (2.7f - timbre)))
        val strike = oscillatorSample(waveform, phaseD, strikeDelta) * (1f - ageSamples / (sampleRate * 0.012f)).coerceIn(0f, 1f)

        phaseA = advancePhase(phaseA, fundamentalDelta)
        phaseB = advancePhase(phaseB, inharmonicDelta)
        phaseC = advancePhase(phaseC, highDelta)
        phaseD = advancePhase(phaseD, strikeDelta)

        return fundamental * 0.52f + inharmonic * 0.29f + highPartial * (0.12f + timbre * 0.08f) + strike * 0.08f
    }

    /**
     * The main waveform, nudged by a 0.31 Hz LFO, is amplified 1.15..4.35 times and folded back
     * into ±1, so more timbre means more folds; a half-frequency sine and a timbre-scaled saw at
     * twice pitch are added.
     */
    private fun phaseFoldLead(): Float {
        val mainDelta = phaseDelta(1f)
        val subDelta = phaseDelta(0.5f)
        val edgeDelta = phaseDelta(2f)
        val lfoDelta = 0.31f / sampleRate

        val raw = oscillatorSample(waveform, phaseA, mainDelta)
        val lfo = sinTau(phaseD)
        val folded = fold((raw + lfo * (0.08f + timbre * 0.18f)) * (1.15f + timbre * 3.2f))
        val reinforcement = sinTau(phaseB)
        val edge = timbre * bandLimitedSaw(phaseC, edgeDelta)

        phaseA = advancePhase(phaseA, mainDelta)
        phaseB = advancePhase(phaseB, subDelta)
        phaseC = advancePhase(phaseC, edgeDelta)
        phaseD = advancePhase(phaseD, lfoDelta)

        return folded * 0.78f + reinforcement * 0.13f + edge * 0.09f
    }

    /**
     * Three one-pole smoothers in series over a slightly detuned source; the differences between
     * stages pick out bands, cutoff sets the first stage's rate and timbre the other two.
     */
    private fun formantPad(): Float {
        val primaryDelta = phaseDelta(0.992f)
        val detunedDelta = phaseDelta(1.008f + timbre * 0.006f)
        val reedDelta = phaseDelta(0.5f)

        val primary = oscillatorSample(waveform, phaseA, primaryDelta)
        val detunedSaw = bandLimitedSaw(phaseB, detunedDelta)
        val subReed = sinTau(phaseC)
        val source = primary * 0.45f + detunedSaw * 0.38f + subReed * 0.17f

        val throatResonance = 0.08f + cutoff * 0.22f
        val nasalResonance = 0.018f + timbre * 0.072f
        val darkMemory = 0.004f + (1f - timbre) * 0.018f
        formantA += (source - formantA) * throatResonance
        formantB += (formantA - formantB) * nasalResonance
        formantC += (formantB - formantC) * darkMemory

        val voice = (formantA - formantB) * (1.7f + timbre * 0.7f) + (formantB - formantC) * 1.45f + formantC * 0.62f

        phaseA = advancePhase(phaseA, primaryDelta)
        phaseB = advancePhase(phaseB, detunedDelta)
        phaseC = advancePhase(phaseC, reedDelta)
        return voice
    }

    /**
     * Harmonics 1, 2, 3 and 5, the first in the chosen waveform and the rest as sines; timbre
     * moves level from the fundamental towards the upper ones.
     */
    private fun additiveOrgan(): Float {
        val fundamentalDelta = phaseDelta(1f)
        val octaveDelta = phaseDelta(2f)
        val thirdHarmonicDelta = phaseDelta(3f)
        val fifthHarmonicDelta = phaseDelta(5f)

        val fundamental = oscillatorSample(waveform, phaseA, fundamentalDelta)
        val octave = sinTau(phaseB)
        val thirdHarmonic = sinTau(phaseC)
        val fifthHarmonic = sinTau(phaseD)

        phaseA = advancePhase(phaseA, fundamentalDelta)
        phaseB = advancePhase(phaseB, octaveDelta)
        phaseC = advancePhase(phaseC, thirdHarmonicDelta)
        phaseD = advancePhase(phaseD, fifthHarmonicDelta)

        val drawbarSpread = 0.52f - timbre * 0.14f
        val upperStop = 0.24f + timbre * 0.04f
        val brightStops = 0.12f + timbre * 0.10f
        val airStops = 0.04f + timbre * 0.12f
        return (fundamental * drawbarSpread + octave * upperStop + thirdHarmonic * brightStops + fifthHarmonic * airStops) * 0.82f
    }

    /**
     * Slave oscillator at 1.1..8 times pitch, set by timbre and a slow LFO, restarted whenever the
     * master phase wraps, which gives the abrupt sync edge.
     */
    private fun hardSyncLead(): Float {
        val masterDelta = phaseDelta(1f)
        val responseLfo = sinTau(phaseD)
        val slaveRatio = (1.5f + timbre * 5.5f + responseLfo * (0.08f + timbre * 0.32f)).coerceIn(1.1f, 8f)
        val slaveDelta = phaseDelta(slaveRatio)
        val subDelta = phaseDelta(0.5f)

        val slave = oscillatorSample(waveform, phaseB, slaveDelta)
        val master = sinTau(phaseA)
        val support = triangle(phaseC)

        val nextMaster = phaseA + masterDelta
        if (nextMaster >= 1f) {
            phaseA = nextMaster - 1f
            // The slave phase restarts from where, within the sample, the master wrapped.
            val subsamplePosition = (phaseA / masterDelta.coerceAtLeast(0.000001f)).coerceIn(0f, 1f)
            phaseB = wrapPhase(slaveDelta * subsamplePosition)
        } else {
            phaseA = nextMaster
            phaseB = advancePhase(phaseB, slaveDelta)
        }
        phaseC = advancePhase(phaseC, subDelta)
        phaseD = advancePhase(phaseD, (0.19f + timbre * 0.31f) / sampleRate)

        return slave * 0.74f + master * 0.12f + support * 0.14f
    }

    /**
     * A saturated oscillator pair through a two-integrator state-variable filter: bandpass and
     * lowpass come from the states and the coefficients of configureResonantBass, each state
     * becomes 2·output − state and is softly limited, and the mix is smoothed by a one-pole step
     * of 0.24..0.40 from cutoff.
     */
    private fun resonantBass(): Float {
        val osc1Delta = phaseDelta(1f)
        val osc2Delta = phaseDelta(0.5f)
        val osc1 = oscillatorSample(waveform, phaseA, osc1Delta)
        val osc2 = sinTau(phaseB)
        phaseA = advancePhase(phaseA, osc1Delta)
        phaseB = advancePhase(phaseB, osc2Delta)

        val drive = softClip(osc1 * (0.68f + timbre * 0.22f) + osc2 * 0.22f)
        val bandpass = resonantBassA1 * resonantBassIc1 + resonantBassA2 * (drive - resonantBassIc2)
        val lowpass = resonantBassIc2 + resonantBassA2 * resonantBassIc1 + resonantBassA3 * (drive - resonantBassIc2)
        resonantBassIc1 = softLimitState(2f * bandpass - resonantBassIc1)
        resonantBassIc2 = softLimitState(2f * lowpass - resonantBassIc2)

        val resonance = softClip(lowpass * 0.76f + bandpass * (0.06f + timbre * 0.10f))
        val smoothing = 0.24f + cutoff * 0.16f
        resonantBassOutput += (resonance - resonantBassOutput) * smoothing
        return resonantBassOutput
    }

    /**
     * Bends the phase: the part before phaseWarpPoint is sped up to cover 0..0.5 and the rest
     * slowed to cover 0.5..1, so the sine reaches its half cycle early. E.g. timbre 0.4 puts the
     * point at 0.338, with slopes about 1.48 and 0.76.
     */
    private fun phaseDistortion(): Float {
        val delta = phaseDelta(1f)
        val warped = if (phaseA < phaseWarpPoint) phaseA * phaseWarpRise else (phaseA - phaseWarpPoint) * phaseWarpFall + 0.5f
        // The warped step is the segment's slope times the real step, so the notched layer is
        // band-limited for its actual speed.
        val warpedDelta = (delta * if (phaseA < phaseWarpPoint) phaseWarpRise else phaseWarpFall).coerceIn(0f, MAX_PHASE_DELTA)
        val main = sinTau(warped)
        val notched = oscillatorSample(waveform, warped, warpedDelta)
        val formant = sinTau(phaseB)

        phaseA = advancePhase(phaseA, delta)
        phaseB = advancePhase(phaseB, phaseDelta(0.5f))
        return main * (0.74f - timbre * 0.08f) + notched * (0.18f + timbre * 0.18f) + formant * (0.08f - timbre * 0.02f)
    }

    /**
     * Each wrap of phaseA, at 0.5..1.25 times pitch, restarts phaseB at 0, so a sine burst at
     * 2.2..9 times pitch decays by (1 − phaseA)² within each period; the glottal and turbulence
     * layers fade with the same envelope.
     */
    private fun vosimVoice(): Float {
        val fundamentalDelta = phaseDelta(0.5f + timbre * 0.75f)
        val formantRatio = 2.2f + timbre * 6.8f
        val formantDelta = phaseDelta(formantRatio)
        val previousPhase = phaseA
        phaseA = advancePhase(phaseA, fundamentalDelta)
        // A phase smaller than before means phaseA has just wrapped.
        if (phaseA < previousPhase) phaseB = 0f

        val burstPosition = phaseA
        val burstEnvelope = (1f - burstPosition).coerceIn(0f, 1f)
        val vosimPulse = sinTau(phaseB) * burstEnvelope * burstEnvelope
        val glottal = oscillatorSample(waveform, phaseC, phaseDelta(1f + timbre * 0.5f))
        val turbulence = if (waveform == Waveform.Noise) nextNoise() else sinTau(phaseD)

        phaseB = advancePhase(phaseB, formantDelta)
        phaseC = advancePhase(phaseC, phaseDelta(1f + timbre * 0.5f))
        phaseD = advancePhase(phaseD, phaseDelta(0.25f + formantRatio * 0.5f))

        return vosimPulse * (0.76f - timbre * 0.08f) + glottal * (0.12f + timbre * 0.12f) * burstEnvelope + turbulence * (0.04f + timbre * 0.04f) * burstEnvelope
    }

    /**
     * Three two-pole resonators, each y = c·y1 − r²·y2 + input, struck by a noise-and-waveform
     * burst that fades linearly over the transient; softLimitState keeps each state within about
     * ±2.1.
     */
    private fun modalMembrane(): Float {
        val strikeDuration = (sampleRate * (0.0025f + timbre * 0.0045f)).toLong().coerceAtLeast(1L)
        // The strike lasts the longer of 2.5..7 ms and the attack capped at 80 ms; e.g. timbre 0.4
        // and a 10 ms attack at 48 kHz give max(206, 480) = 480 samples.
        val transientDuration = maxOf(strikeDuration, minOf(attackSamples, (sampleRate * 0.08f).toLong()))
        val strikeProgress = (1f - ageSamples.toFloat() / transientDuration).coerceIn(0f, 1f)
        val strikePhase = (ageSamples % transientDuration).toFloat() / transientDuration
        val strike = (nextNoise() * (0.72f - timbre * 0.24f) + staticWave(waveform, strikePhase, 0f) * (0.18f + timbre * 0.34f)) * strikeProgress * 0.34f

        val modeA = modalCoefficientA * modalStateA1 + strike - modalRadiusSquaredA * modalStateA2
        val modeB = strike * 0.72f + modalCoefficientB * modalStateB1 - modalRadiusSquaredB * modalStateB2
        val modeC = strike * 0.48f + modalCoefficientC * modalStateC1 - modalRadiusSquaredC * modalStateC2
        modalStateA2 = modalStateA1
        modalStateA1 = softLimitState(modeA)
        modalStateB2 = modalStateB1
        modalStateB1 = softLimitState(modeB)
        modalStateC2 = modalStateC1
        modalStateC1 = softLimitState(modeC)

        return modalStateA1 * (0.58f - timbre * 0.10f) + modalStateB1 * (0.24f + timbre * 0.08f) + modalStateC1 * (0.10f + timbre * 0.10f)
    }

    /**
     * Multiplies the carrier by a sine at 1.4142..2.73 times pitch, and by that product with a
     * triangle, which yields sum and difference frequencies; a half-frequency sine is added.
     */
    private fun ringCluster(): Float {
        val carrierDelta = phaseDelta(1f)
        val ringDelta = phaseDelta(1.4142f + timbre * 1.317f)
        val sideDelta = phaseDelta(2.017f + timbre * 2.31f)
        val subDelta = phaseDelta(0.5f)
        val carrier = oscillatorSample(waveform, phaseA, carrierDelta)
        val ring = sinTau(phaseB)
        val side = triangle(phaseC)
        val sub = sinTau(phaseD)
        phaseA = advancePhase(phaseA, carrierDelta)
        phaseB = advancePhase(phaseB, ringDelta)
        phaseC = advancePhase(phaseC, sideDelta)
        phaseD = advancePhase(phaseD, subDelta)

        val multiplied = carrier * ring
        val shiftedMultiply = carrier * side * ring
        return multiplied * (0.68f - timbre * 0.12f) + shiftedMultiply * (0.12f + timbre * 0.30f) + sub * (0.14f - timbre * 0.05f)
    }

    /**
     * Turns two phases into 24-bit integers, combines them with a bit operation chosen by
     * waveform, maps 16 bits of the result to about −1..1, and smooths that with a one-pole step
     * that shrinks as timbre rises.
     */
    private fun bitLogic(): Float {
        val firstDelta = phaseDelta(1f)
        val secondDelta = phaseDelta(1.5f + timbre * 2.75f)
        val phaseBitsA = (phaseA * PHASE_BITS_SCALE).toInt()
        val phaseBitsB = (phaseB * PHASE_BITS_SCALE).toInt()
        val logical = when (waveform) {
            Waveform.Square -> phaseBitsA and phaseBitsB
            Waveform.Saw -> phaseBitsA or (phaseBitsB ushr 1)
            Waveform.Sine -> phaseBitsA xor phaseBitsB
            Waveform.Triangle -> (phaseBitsA xor (phaseBitsB shl 1)) and PHASE_BITS_MASK
            Waveform.Noise -> phaseBitsA xor phaseBitsB xor noiseState
        }
        // Takes bits 7..22; all zeros map to −1 and all ones to about +1.
        val generated = ((logical ushr 7) and 0xFFFF) * 3.0518044e-5f - 1f
        val smoothingAmount = 0.16f * (1f - timbre) + 0.025f
        bitLogicSmoothed += (generated - bitLogicSmoothed) * smoothingAmount
        val colour = sinTau(phaseC)
        phaseA = advancePhase(phaseA, firstDelta)
        phaseB = advancePhase(phaseB, secondDelta)
        phaseC = advancePhase(phaseC, phaseDelta(0.5f + timbre))
        // In Noise mode the generator moves on each sample, so the noiseState term changes too.
        if (waveform == Waveform.Noise) nextNoise()
        return bitLogicSmoothed * (0.76f + timbre * 0.12f) + colour * (0.16f - timbre * 0.06f)
    }

    /**
     * Runs two orbits x and y at unrelated rates and reads a fixed surface of them, the product
     * x·y, (x² − y²)/2 and a diagonal sine, then soft-clips; a slow LFO in phaseD bends y.
     */
    private fun waveTerrain(): Float {
        val warpLfo = sinTau(phaseD)
        val terrainXDelta = phaseDelta(0.5f + timbre * 0.75f)
        val terrainYDelta = phaseDelta(0.731f + timbre * 1.113f)
        val x = oscillatorSample(waveform, phaseA, terrainXDelta)
        val y = sinTau(phaseB + warpLfo * (0.03f + timbre * 0.12f))
        val diagonal = sinTau(wrapPhase(phaseA + phaseB * (0.5f + timbre)))

        val saddle = x * y
        val radialPocket = (x * x - y * y) * 0.5f
        val terrain = saddle * (0.62f - timbre * 0.18f) + radialPocket * (0.12f + timbre * 0.28f) + diagonal * (0.16f + timbre * 0.08f)

        phaseA = advancePhase(phaseA, terrainXDelta)
        phaseB = advancePhase(phaseB, terrainYDelta)
        phaseD = advancePhase(phaseD, (0.09f + timbre * 0.23f) / sampleRate)
        return softClip(terrain * 1.35f)
    }

    /**
     * A delay-line bore driven by a reed: the reed sine is shifted by the returning wave, mixed
     * with the waveform, scaled by a pressure from velocity and timbre, joined by filtered breath
     * noise and shaped by softClip; the bore input adds the damped return times a feedback of
     * 0.90..0.976 and is soft-limited and clamped before writing.
     */
    private fun waveguideBrass(): Float {
        val current = readStringBuffer(stringIndex)
        val next = if (stringIndex + 1 >= stringLength) 0 else stringIndex + 1
        val lfo = sinTau(phaseD)
        val delta = phaseDelta(1f + lfo * (timbre * 0.0035f + 0.0015f))
        val colorDelta = phaseDelta(1f + timbre * 0.015f)
        val color = oscillatorSample(waveform, phaseB, colorDelta)
        val reedPosition = wrapPhase(phaseA + current * (0.018f + timbre * 0.032f))
        val reed = sinTau(reedPosition) * 0.78f + color * 0.22f

        val breathNoise = nextNoise()
        physicalExciterState += (breathNoise - physicalExciterState) * (0.006f + cutoff * 0.024f)
        val pressure = velocityGain * 0.24f + 0.28f + timbre * 0.22f
        val pressureInput = (reed * (0.62f + timbre * 0.18f) + physicalExciterState * (0.045f + timbre * 0.055f)) * pressure
        val reedNonlinearity = softClip((pressureInput - current * (0.3f + timbre * 0.16f)) * (1.7f + timbre * 1.8f))

        delayDampingState += (current - delayDampingState) * (0.045f + cutoff * 0.17f)
        val feedback = (0.91f + cutoff * 0.035f + timbre * 0.026f).coerceIn(0.90f, 0.976f)
        val boreInput = (0.30f + timbre * 0.06f) * reedNonlinearity + delayDampingState * feedback
        writeStringBuffer(stringIndex, softLimitState(boreInput).coerceIn(-1f, 1f))
        stringIndex = next

        phaseA = advancePhase(phaseA, delta)
        phaseB = advancePhase(phaseB, colorDelta)
        phaseD = advancePhase(phaseD, (0.28f + timbre * 0.52f) / sampleRate)
        return current * 0.76f + reedNonlinearity * 0.24f
    }

    /**
     * Bow speed, from the waveform and an LFO, is compared with the string's local velocity, the
     * difference of two adjacent entries; the friction curve saturates and weakens for large
     * differences, and its smoothed value drives a damped delay loop with feedback 0.93..0.985.
     */
    private fun bowedString(): Float {
        val current = readStringBuffer(stringIndex)
        val next = if (stringIndex + 1 >= stringLength) 0 else stringIndex + 1
        val neighbor = readStringBuffer(next)
        val bowDelta = phaseDelta(1f)
        val modulationLfo = sinTau(phaseD)
        val bow = oscillatorSample(waveform, phaseA, bowDelta)
        val bowSpeed = (0.24f + timbre * 0.18f) * bow + modulationLfo * (0.025f + timbre * 0.035f)

        val stringVelocity = current - neighbor
        val relativeVelocity = (bowSpeed - stringVelocity * 0.72f).coerceIn(-1.5f, 1.5f)
        val frictionCurve = softClip(relativeVelocity * (4.2f + timbre * 4.8f))
        val stickSlip = frictionCurve * (1f - relativeVelocity.absoluteValue.coerceIn(0f, 1f) * 0.38f)
        physicalExciterState += (stickSlip - physicalExciterState) * (0.07f + (1f - cutoff) * 0.05f)

        delayDampingState += ((current + neighbor) * 0.5f - delayDampingState) * (0.035f + cutoff * 0.14f)
        val feedback = (0.938f + cutoff * 0.025f + timbre * 0.022f).coerceIn(0.93f, 0.985f)
        val vibratingString = delayDampingState * feedback + physicalExciterState * (0.105f + timbre * 0.045f)
        writeStringBuffer(stringIndex, softLimitState(vibratingString).coerceIn(-1f, 1f))
        stringIndex = next
        phaseA = advancePhase(phaseA, bowDelta)
        phaseD = advancePhase(phaseD, (0.17f + timbre * 0.29f) / sampleRate)
        return current * 0.72f + physicalExciterState * 0.28f
    }

    private fun vectorMorph(): Float {
        val delta = phaseDelta(1f)
        val vectorXLfo = sinTau(phaseB)
        val vectorYLfo = sinTau(phaseC)
        val x = (0.08f + timbre * 0.78f + vectorXLfo * (0.06f + timbre * 0.06f)).coerceIn(0f, 1f)
        val y = (0.1f + cutoff * 0.76f + vectorYLfo * (0.1f - timbre * 0.04f)).coerceIn(0f, 1f)

        val sine = sinTau(phaseA)
        val saw = bandLimitedSaw(phaseA, delta)
        val triangleWave = triangle(phaseA)
        val pulse = bandLimitedPulse(phaseA, delta, pulseWidth)
        val top = sine * (1f - x) + saw * x
        val bottom = triangleWave * (1f - x) + pulse * x
        val blended = top * (1f - y) + bottom * y
        val colorLayer = oscillatorSample(waveform, phaseA, delta)

        phaseA = advancePhase(phaseA, delta)
        phaseB = advancePhase(phaseB, (0.11f + timbre * 0.27f) / sampleRate)
        phaseC = advancePhase(phaseC, (0.073f + cutoff * 0.19f) / sampleRate)
        return blended * 0.84f + colorLayer * 0.16f
    }

    /**
     * Reads the delay line at its position and a third and a half of its length ahead, then writes
     * back their damped mix plus a filtered excitation, feedback 0.80..0.95. E.g. a 109-sample
     * line reads at offsets 0, 36 and 54.
     */
    private fun combResonator(): Float {
        val delayedPosition = stringIndex
        val fifthPosition = (delayedPosition + stringLength / 3) % stringLength
        val octavePosition = (delayedPosition + stringLength / 2) % stringLength
        val root = readStringBuffer(delayedPosition)
        val fifth = readStringBuffer(fifthPosition)
        val octave = readStringBuffer(octavePosition)
        val delayedField = root * 0.58f + fifth * 0.25f + octave * 0.17f

        val sourceDelta = phaseDelta(1f)
        val source = oscillatorSample(waveform, phaseA, sourceDelta)
        // With Noise the source already is noise, so no second draw is made.
        val stochastic = if (waveform == Waveform.Noise) source else nextNoise()
        val broadbandExcitation = source * (0.7f - timbre * 0.16f) + stochastic * (0.025f + timbre * 0.075f)
        physicalExciterState += (broadbandExcitation - physicalExciterState) * (0.1f + cutoff * 0.22f)
        delayDampingState += (delayedField - delayDampingState) * (0.055f + cutoff * 0.16f)
        val feedback = (0.82f + timbre * 0.095f + cutoff * 0.03f).coerceIn(0.80f, 0.95f)
        val conservedResonator = physicalExciterState * (0.2f + timbre * 0.08f) + delayDampingState * feedback
        writeStringBuffer(stringIndex, softLimitState(conservedResonator).coerceIn(-1f, 1f))
        stringIndex = if (stringIndex + 1 >= stringLength) 0 else stringIndex + 1
        phaseA = advancePhase(phaseA, sourceDelta)
        return delayedField * 0.74f + physicalExciterState * 0.26f
    }

    /**
     * Two grains read the shared grain table at a pitch-scaled rate under a window 4w(1 − w), 0 at
     * the ends and 1 in the middle; B's window is half a grain out of step with A's, so one fades
     * in as the other fades out. At each grain end its start jumps by a fixed hop plus jitter.
     */
    private fun granularTexture(): Float {
        val grainWindowA = grainAgeA.toFloat() / grainDuration
        val grainWindowB = grainAgeB.toFloat() / grainDuration
        val windowA = 4f * grainWindowA * (1f - grainWindowA)
        val windowB = 4f * grainWindowB * (1f - grainWindowB)
        val grainA = readBuffer(grainBuffer, GRAIN_BUFFER_SIZE, grainReadPositionA) * windowA
        val grainB = readBuffer(grainBuffer, GRAIN_BUFFER_SIZE, grainReadPositionB) * windowB

        grainReadPositionA += grainReadIncrement
        if (grainReadPositionA >= GRAIN_BUFFER_SIZE) grainReadPositionA -= GRAIN_BUFFER_SIZE.toFloat()
        // B reads 0.985..1.015 times as fast as A, depending on timbre.
        grainReadPositionB += grainReadIncrement * (0.985f + timbre * 0.03f)
        if (grainReadPositionB >= GRAIN_BUFFER_SIZE) grainReadPositionB -= GRAIN_BUFFER_SIZE.toFloat()

        grainAgeA++
        if (grainAgeA >= grainDuration) {
            grainAgeA = 0
            grainStartA = nextGrainStart(grainStartA, 733)
            grainReadPositionA = grainStartA.toFloat()
        }
        grainAgeB++
        if (grainAgeB >= grainDuration) {
            grainAgeB = 0
            grainStartB = nextGrainStart(grainStartB, 1229)
            grainReadPositionB = grainStartB.toFloat()
        }

        val colorDelta = phaseDelta(0.55f + timbre * 1.1f)
        val colorLayer = oscillatorSample(waveform, phaseC, colorDelta)
        phaseC = advancePhase(phaseC, colorDelta)
        return (grainA + grainB) * 0.61f + colorLayer * (0.07f + timbre * 0.05f)
    }

    /**
     * Reads the shared loop at two positions 0.381966 of the loop apart, mixes them by timbre,
     * adds a smoothed copy and a quiet waveform; the read position wraps at loopLength.
     */
    private fun memoryLooper(): Float {
        val primary = readLoop(loopReadPosition)
        val secondary = readLoop(loopReadPosition + loopLength * 0.381966f)
        val recalled = primary * (0.78f - timbre * 0.12f) + secondary * (0.18f + timbre * 0.14f)
        memoryState += (recalled - memoryState) * (0.08f + timbre * 0.24f)
        val colorDelta = phaseDelta(0.5f + timbre * 0.75f)
        val colorLayer = oscillatorSample(waveform, phaseC, colorDelta)
        phaseC = advancePhase(phaseC, colorDelta)
        loopReadPosition += loopReadIncrement
        while (loopReadPosition >= loopLength) loopReadPosition -= loopLength.toFloat()
        return recalled * 0.66f + memoryState * 0.26f + colorLayer * 0.08f
    }

    /**
     * Every SCANNED_UPDATE_SAMPLES samples the reached target becomes the current table and a new
     * target is built; in between, the output crossfades linearly from table to target, so the
     * shape moves without jumps. E.g. 16 samples into a block the blend is 0.25.
     */
    private fun scannedWavetable(): Float {
        if (scannedUpdatePosition == SCANNED_UPDATE_SAMPLES) {
            scannedTarget.copyInto(scannedTable)
            updateScannedTarget()
            scannedUpdatePosition = 0
        }
        // tablePosition spans 0..32 over one cycle; phaseA advances by the base step directly, not
        // through phaseDelta.
        val tablePosition = phaseA * SCANNED_TABLE_SIZE
        val current = readBuffer(scannedTable, SCANNED_TABLE_SIZE, tablePosition)
        val next = readBuffer(scannedTarget, SCANNED_TABLE_SIZE, tablePosition)
        val blend = scannedUpdatePosition.toFloat() / SCANNED_UPDATE_SAMPLES
        val sample = current + (next - current) * blend
        scannedUpdatePosition++
        phaseA = advancePhase(phaseA, basePhaseDelta)
        return sample
    }

    /**
     * Each sample, unless released, a random impulse arrives with probability
     * particleCollisionProbability, and always on the first sample; it is added to each mode's
     * real part, each mode rotates and decays, magnitude above 2 is scaled back to 2, and the
     * imaginary parts are summed.
     */
    private fun particleResonator(): Float {
        // The first draw only decides whether a collision happens and a second sets its size, so
        // both advance noiseState.
        val collision = if (!released && ((nextNoise() + 1f) * 0.5f < particleCollisionProbability || ageSamples == 0L)) nextNoise() * particleCollisionGain else 0f
        var sample = 0f
        for (index in particleReal.indices) {
            particleReal[index] += particleModeGains[index] * collision
            val real = particleReal[index]
            val imaginary = particleImaginary[index]
            val rotatedReal = real * particleRotationReal[index] - imaginary * particleRotationImaginary[index]
            val rotatedImaginary = real * particleRotationImaginary[index] + imaginary * particleRotationReal[index]
            val energy = rotatedReal * rotatedReal + rotatedImaginary * rotatedImaginary
            if (energy > 4f) {
                val limiter = 2f / sqrt(energy)
                particleReal[index] = rotatedReal * limiter
                particleImaginary[index] = rotatedImaginary * limiter
            } else {
                particleReal[index] = rotatedReal
                particleImaginary[index] = rotatedImaginary
            }
            sample += particleImaginary[index]
        }
        return 0.62f * sample
    }

    /**
     * Attack rises by smoothStep to 1, decay falls along a square curve to sustain, sustain holds
     * until release, and release falls along (1 − p)² from releaseStart to 0, after which the
     * voice goes inactive; every value is clamped to 0..1.
     */
    private fun nextEnvelope(): Float {
        env = if (released) {
            releaseAgeSamples++
            val progress = (releaseAgeSamples.toFloat() / releaseSamples).coerceIn(0f, 1f)
            val inverse = 1f - progress
            releaseStart * inverse * inverse
        } else {
            when {
                // Using ageSamples + 1 makes the first sample nonzero and reaches 1 on the last
                // attack sample; e.g. attack 480 starts at smoothStep(1/480).
                ageSamples < attackSamples -> smoothStep(((ageSamples + 1L).toFloat() / attackSamples).coerceIn(0f, 1f))
                ageSamples < attackSamples + decaySamples -> {
                    val progress = ((ageSamples - attackSamples).toFloat() / decaySamples).coerceIn(0f, 1f)
                    val inverse = 1f - progress
                    sustain + (1f - sustain) * inverse * inverse
                }
                else -> sustain
            }
        }.coerceIn(0f, 1f)

        // releaseAgeSamples counts the current sample first, so a release of N samples yields N
        // values, the last being 0.
        if (released && releaseAgeSamples >= releaseSamples) {
            active = false
            env = 0f
        }
        return env
    }

    /**
     * Noise draws from the voice's single generator, so using it shifts the sequence every other
     * noise user sees.
     */
    private fun oscillatorSample(shape: Waveform, oscillatorPhase: Float, delta: Float): Float {
        return when (shape) {
            Waveform.Sine -> sinTau(oscillatorPhase)
            Waveform.Saw -> bandLimitedSaw(oscillatorPhase, delta)
            Waveform.Square -> bandLimitedPulse(oscillatorPhase, delta, pulseWidth)
            Waveform.Triangle -> triangle(oscillatorPhase)
            Waveform.Noise -> nextNoise()
        }
    }

    private fun bandLimitedSaw(oscillatorPhase: Float, delta: Float): Float {
        val naive = 2f * oscillatorPhase - 1f
        return (naive - polyBlep(oscillatorPhase, delta)).coerceIn(-1f, 1f)
    }

    private fun bandLimitedPulse(oscillatorPhase: Float, delta: Float, width: Float): Float {
        val naive = if (oscillatorPhase < width) 1f else -1f
        val rising = naive + polyBlep(oscillatorPhase, delta)
        // The rising edge at phase 0 is corrected by adding, the falling edge at width by
        // subtracting at the phase shifted by width.
        return (rising - polyBlep(wrapPhase(oscillatorPhase - width), delta)).coerceIn(-1f, 1f)
    }

    /**
     * Two-sample polynomial correction around a jump at phase 0: within one step after it the
     * result is 2x − x² − 1, within one step before it x² + 2x + 1, each 0 at the step's edge and
     * ±1 at the jump. E.g. phase 0 gives −1, so the saw reads 0 right at its jump.
     */
    private fun polyBlep(oscillatorPhase: Float, delta: Float): Float {
        if (delta <= 0f) return 0f
        return when {
            oscillatorPhase < delta -> {
                val x = oscillatorPhase / delta
                x + x - x * x - 1f
            }
            oscillatorPhase > 1f - delta -> {
                val x = (oscillatorPhase - 1f) / delta
                x * x + x + x + 1f
            }
            else -> 0f
        }
    }

    /**
     * Gives −1 at phase 0, +1 at 0.5 and −1 again at 1.
     */
    private fun triangle(oscillatorPhase: Float): Float {
        return 1f - abs(oscillatorPhase - 0.5f) * 4f
    }

    /**
     * Two one-pole stages share filterCoefficient; the output mixes them with a weight of
     * 0.12..0.50 on the first from cutoff, so low cutoff leans on the second stage.
     */
    private fun lowPass(input: Float): Float {
        filterStateA += (input - filterStateA) * filterCoefficient
        filterStateB += (filterStateA - filterStateB) * filterCoefficient
        val pole = 0.12f + cutoff * 0.38f
        return (filterStateA * pole + filterStateB * (1f - pole)).coerceIn(-1f, 1f)
    }

    /**
     * Clamped to ±4 first, so the output stays within ±0.8; e.g. 1 gives 0.5.
     */
    private fun softClip(value: Float): Float {
        val limited = value.coerceIn(-4f, 4f)
        return limited / (1f + abs(limited))
    }

    /**
     * Gentler limit for feedback states: clamped to ±8, output within about ±2.1; e.g. 1 gives
     * about 0.74.
     */
    private fun softLimitState(value: Float): Float {
        val limited = value.coerceIn(-8f, 8f)
        return limited / (1f + abs(limited) * 0.35f)
    }

    /**
     * Generation tagging invalidates the previous note's samples without clearing the buffer.
     */
    private fun prepareStringBuffer(plucked: Boolean) {
        // Length is the period in samples, between 2 and the buffer size; e.g. 440 Hz at 48 kHz
        // gives 109, and every pitch below about 23.4 Hz at 48 kHz uses 2048.
        stringLength = (sampleRate / frequency).toInt().coerceIn(2, STRING_BUFFER_SIZE)
        stringIndex = 0
        stringExcitationRemaining = if (plucked) stringLength else 0
        // When the counter comes round to 0, all tags are reset and it moves to 1, since 0 is the
        // tag every entry starts with.
        stringBufferGeneration++
        if (stringBufferGeneration == 0) {
            stringBufferGenerations.fill(0)
            stringBufferGeneration = 1
        }
    }

    private fun readStringBuffer(index: Int): Float {
        if (stringBufferGenerations[index] != stringBufferGeneration) return 0f
        return stringBuffer[index]
    }

    private fun writeStringBuffer(index: Int, value: Float) {
        stringBuffer[index] = value
        stringBufferGenerations[index] = stringBufferGeneration
    }

    /**
     * Grains last 35..120 ms from timbre, held to 64..8192 samples; the read rate is frequency/440
     * + 0.45, so 440 Hz reads 1.45 table samples per output sample. A's start comes from
     * noiseState, B starts half a table later and half a grain into its window.
     */
    private fun prepareGrainBuffer() {
        grainDuration = (sampleRate * (0.035f + timbre * 0.085f)).toInt().coerceIn(64, GRAIN_BUFFER_SIZE * 4)
        grainReadIncrement = (frequency / 440f + 0.45f).coerceIn(0.3f, 4f)
        grainStartA = positiveIndex(noiseState, GRAIN_BUFFER_SIZE)
        grainStartB = (grainStartA + GRAIN_BUFFER_SIZE / 2) % GRAIN_BUFFER_SIZE
        grainReadPositionA = grainStartA.toFloat()
        grainReadPositionB = grainStartB.toFloat()
        grainAgeA = 0
        grainAgeB = grainDuration / 2
    }

    /**
     * Loop length is 80 ms held to 512..4096 samples, e.g. 3840 at 48 kHz; the read rate is
     * frequency/110 times 0.86..1.14 from timbre, held to 0.18..5.
     */
    private fun prepareLoopBuffer() {
        loopLength = (sampleRate * 0.08f).toInt().coerceIn(512, LOOP_BUFFER_SIZE)
        loopReadPosition = 0f
        loopReadIncrement = (frequency / LOOP_REFERENCE_FREQUENCY * (0.86f + timbre * 0.28f)).coerceIn(0.18f, 5f)
    }

    /**
     * Gives each of the four modes a random start phase and a depth from the waveform's harmonic
     * pattern, fades out modes near 0.46 of the sample rate, then builds the first target and
     * copies it into the table, so the first block has nothing to crossfade from.
     */
    private fun prepareScannedWavetable() {
        scannedMotionRate = 0.12f + timbre * 0.78f
        scannedUpdatePosition = 0
        for (mode in 0 until SCANNED_MODE_COUNT) {
            scannedModePhases[mode] = (nextNoise() + 1f) * 0.5f
            val harmonic = mode + 1f
            val spectralSource = when (waveform) {
                Waveform.Saw -> 1f / harmonic
                Waveform.Square -> if (mode % 2 == 0) 1f / harmonic else 0.04f
                Waveform.Triangle -> if (mode % 2 == 0) (if (mode == 0) 1f else -1f) / (harmonic * harmonic) else 0.02f
                Waveform.Noise -> if (mode == 0) 1f else nextNoise() * 0.55f
                Waveform.Sine -> if (mode == 0) 1f else 0.12f / harmonic
            }
            // alias is 1 below 0.38 of the sample rate and 0 from 0.46 up; e.g. 5 kHz at 48 kHz
            // for harmonic 4 gives (22080 − 20000)/3840 ≈ 0.54.
            val alias = if (mode == 0) 1f else ((sampleRate * 0.46f - frequency * harmonic) / (sampleRate * 0.08f)).coerceIn(0f, 1f)
            // Modes above the first are scaled by 0.25..1.5 from timbre.
            scannedModeDepths[mode] = spectralSource * alias * if (mode == 0) 1f else 0.25f + timbre * 1.25f
        }
        updateScannedTarget()
        scannedTarget.copyInto(scannedTable)
    }

    /**
     * Moves every mode's phase by its rate over one block, sets its weight to depth times 0.44..1
     * from that phase, and sums the stored sine shapes by weight, divided by the total absolute
     * weight so the sum cannot exceed 1 in size.
     */
    private fun updateScannedTarget() {
        var normalization = 0f
        for (mode in 0 until SCANNED_MODE_COUNT) {
            val modeRate = scannedMotionRate * (1f + mode * 0.37f)
            scannedModePhases[mode] = advancePhase(scannedModePhases[mode], modeRate * SCANNED_UPDATE_SAMPLES / sampleRate)
            val scan = 0.72f + sinTau(scannedModePhases[mode]) * 0.28f
            scannedModeWeights[mode] = scannedModeDepths[mode] * scan
            normalization += abs(scannedModeWeights[mode])
        }
        val inverseNormalization = 1f / normalization.coerceAtLeast(0.001f)
        for (index in 0 until SCANNED_TABLE_SIZE) {
            var newValue = 0f
            for (mode in 0 until SCANNED_MODE_COUNT) {
                newValue += SCANNED_MODES[mode * SCANNED_TABLE_SIZE + index] * scannedModeWeights[mode]
            }
            scannedTarget[index] = (newValue * inverseNormalization).coerceIn(-1f, 1f)
        }
    }

    /**
     * Collisions run at 90..900 per second from timbre, as a per-sample probability, e.g. timbre
     * 0.5 at 48 kHz gives 495/48000 ≈ 0.0103. Decay lasts 0.08..0.4 s; collision gain sqrt((1 −
     * d²)/p) falls as decay lengthens and rises as collisions get rarer. Each mode's rotation is
     * cos and sin of its step times its own damping, with higher modes decaying faster within the
     * 0.98..0.99999 clamp.
     */
    private fun prepareParticleResonator() {
        particleReal.fill(0f)
        particleImaginary.fill(0f)
        particleCollisionProbability = ((90f + timbre * 810f) / sampleRate).coerceIn(0.00001f, 0.25f)
        val energyDecay = (0.08f + timbre * 0.32f) * sampleRate
        val modeDecay = exp(-1.0 / energyDecay).toFloat().coerceIn(0.98f, 0.99999f)
        particleCollisionGain = sqrt((1f - modeDecay * modeDecay) / particleCollisionProbability) * 0.48f
        for (mode in particleReal.indices) {
            val ratio = when (mode) {
                0 -> 1f
                1 -> 2f + timbre * 0.31f
                else -> 3f + timbre * 1.17f
            }
            val modeFrequency = (frequency * ratio).coerceIn(8f, sampleRate * 0.45f)
            val dampingPerMode = exp(-1.0 / (energyDecay / (1f + mode * 0.65f))).toFloat().coerceIn(0.98f, 0.99999f)
            particleRotationReal[mode] = cos(TAU * modeFrequency / sampleRate) * dampingPerMode
            particleRotationImaginary[mode] = sin(TAU * modeFrequency / sampleRate) * dampingPerMode
            particleModeGains[mode] = when (mode) {
                0 -> 1f
                1 -> when (waveform) {
                    Waveform.Saw -> 0.48f
                    Waveform.Square -> 0.12f
                    Waveform.Triangle -> 0.24f
                    Waveform.Noise -> 0.58f
                    Waveform.Sine -> 0.10f
                }
                else -> when (waveform) {
                    Waveform.Saw -> 0.24f
                    Waveform.Square -> 0.54f
                    Waveform.Triangle -> 0.12f
                    Waveform.Noise -> 0.42f
                    Waveform.Sine -> 0.04f
                }
            }
        }
    }

    /**
     * Phase 0..1 maps to 0..2048 with linear interpolation, the last entry blending towards entry
     * 0.
     */
    private fun readWavetable(tablePhase: Float): Float {
        val position = tablePhase * WAVETABLE_SIZE
        val index = position.toInt().coerceIn(0, WAVETABLE_SIZE - 1)
        val next = if (index + 1 == WAVETABLE_SIZE) 0 else index + 1
        val alpha = position - index
        return PROCEDURAL_WAVETABLE[index] + (PROCEDURAL_WAVETABLE[next] - PROCEDURAL_WAVETABLE[index]) * alpha
    }

    /**
     * Over the last min(96, loopLength/8) samples the read blends towards the loop start, so the
     * wrap has no jump; e.g. loopLength 3840 at position 3792 blends 0.5 with sample 48.
     */
    private fun readLoop(position: Float): Float {
        var wrapped = position
        while (wrapped >= loopLength) wrapped -= loopLength.toFloat()
        while (wrapped < 0f) wrapped += loopLength.toFloat()
        val crossfade = minOf(96, loopLength / 8)
        val crossfadeStart = loopLength - crossfade
        val primary = readBuffer(loopBuffer, loopLength, wrapped)
        if (wrapped < crossfadeStart) return primary
        val blend = (wrapped - crossfadeStart) / crossfade
        val loopStart = readBuffer(loopBuffer, loopLength, wrapped - crossfadeStart)
        return primary * (1f - blend) + loopStart * blend
    }

    /**
     * Wraps any position into 0..length and interpolates linearly, taking the first entry as the
     * right neighbour of the last.
     */
    private fun readBuffer(buffer: FloatArray, length: Int, position: Float): Float {
        var wrapped = position
        while (wrapped >= length) wrapped -= length.toFloat()
        while (wrapped < 0f) wrapped += length.toFloat()
        val left = wrapped.toInt()
        val right = if (left + 1 == length) 0 else left + 1
        val alpha = wrapped - left
        return buffer[left] + (buffer[right] - buffer[left]) * alpha
    }

    /**
     * Jitter is 0..382 from one noise draw; the start moves by hop plus jitter, modulo the table
     * size.
     */
    private fun nextGrainStart(current: Int, hop: Int): Int {
        val jitter = ((nextNoise() + 1f) * 191.5f).toInt()
        return (current + hop + jitter) % GRAIN_BUFFER_SIZE
    }

    /**
     * Linear congruential step that wraps on Int overflow; the top 24 bits scaled by 2^-23 give a
     * value from −1 up to just under 1.
     */
    private fun nextNoise(): Float {
        noiseState = noiseState * 1_664_525 + 1_013_904_223
        val unsigned = noiseState ushr 8
        return unsigned * (1f / (1 shl 23)) - 1f
    }

    /**
     * E.g. 440 Hz at 48 kHz with ratio 2 gives about 0.0183; the clamp holds partials at 0.45 of
     * the sample rate rather than letting them go higher.
     */
    private fun phaseDelta(ratio: Float): Float = (basePhaseDelta * ratio).coerceIn(0f, MAX_PHASE_DELTA)

    /**
     * Wraps with one subtraction, which suffices while the phase is below 1 and the step below 1;
     * negative values pass through, unlike wrapPhase.
     */
    private fun advancePhase(current: Float, delta: Float): Float {
        val next = current + delta
        return if (next >= 1f) next - 1f else next
    }

    private fun sinTau(value: Float): Float = sin(TAU * value)

    /**
     * Reflects values beyond ±1 back inside, e.g. 1.3 to 0.7 and −2.5 to 0.5; the ±8 clamp keeps
     * the loop to a few passes.
     */
    private fun fold(input: Float): Float {
        var folded = input.coerceIn(-8f, 8f)
        while (folded > 1f || folded < -1f) {
            if (folded > 1f) folded = 2f - folded
            if (folded < -1f) folded = -2f - folded
        }
        return folded
    }

    /**
     * Naive shapes without band-limiting, for places that sample a position rather than run an
     * oscillator; Noise returns the value passed in.
     */
    private fun staticWave(shape: Waveform, oscillatorPhase: Float, noise: Float): Float = when (shape) {
        Waveform.Sine -> sinTau(oscillatorPhase)
        Waveform.Saw -> 2f * oscillatorPhase - 1f
        Waveform.Square -> if (oscillatorPhase < pulseWidth) 1f else -1f
        Waveform.Triangle -> triangle(oscillatorPhase)
        Waveform.Noise -> noise
    }

    /**
     * Equal-power pan: −1..1 maps to an angle 0..π/2, so centre gives 0.707 on each side and −1
     * gives left 1, right 0. When not audible only volume is zeroed; VoicePool multiplies the send
     * by the volumed signal, so the send goes quiet too.
     */
    private fun configureRouting(lane: Lane, audible: Boolean = true) {
        laneVolume = if (audible) safeUnit(lane.volume, 0.65f) else 0f
        laneFxSend = safeUnit(lane.fxSend, 0.35f)
        val normalizedPan = if (lane.pan.isFinite()) lane.pan.coerceIn(-1f, 1f) else 0f
        val angle = (normalizedPan + 1f) * QUARTER_PI
        panGainL = cos(angle).coerceIn(0f, 1f)
        panGainR = sin(angle).coerceIn(0f, 1f)
    }

    /**
     * Cutoff maps on a square curve from 35 Hz to 0.42 of the sample rate; e.g. 0.5 at 48 kHz
     * gives about 5066 Hz and a coefficient near 0.485.
     */
    private fun configureFilter() {
        val maxCutoff = sampleRate * 0.42f
        val cutoffHz = 35f + cutoff * cutoff * (maxCutoff - 35f)
        filterCoefficient = (1f - exp(-TAU * cutoffHz / sampleRate)).coerceIn(0.002f, 0.86f)
    }

    /**
     * The filter tracks the note at 1.05..6.45 times its frequency, held to 35 Hz..0.12 of the
     * sample rate; g = tan(π·f/sr) and damping 0.68..1.8 give the three coefficients. E.g. 110 Hz,
     * cutoff 0.5 and timbre 0.4 give 3.43 times, about 377 Hz.
     */
    private fun configureResonantBass() {
        val resonance = cutoff * 2.2f + 1.05f + timbre * 3.2f
        val frequencyHz = (frequency * resonance).coerceIn(35f, sampleRate * 0.12f)
        val g = tan(PI * frequencyHz / sampleRate).toFloat()
        val damping = (1.8f - timbre * 1.12f).coerceIn(0.68f, 1.8f)
        val denominator = 1f + g * (g + damping)
        resonantBassA1 = 1f / denominator
        resonantBassA2 = g * resonantBassA1
        resonantBassA3 = g * resonantBassA2
    }

    /**
     * The point moves from 0.49 at timbre 0 to 0.11 at timbre 1; the slopes make both segments
     * meet 0.5 at the point and end at 1.
     */
    private fun configurePhaseDistortion() {
        phaseWarpPoint = (0.49f - timbre * 0.38f).coerceIn(0.1f, 0.49f)
        phaseWarpRise = 0.5f / phaseWarpPoint
        phaseWarpFall = 0.5f / (1f - phaseWarpPoint)
    }

    /**
     * Three modes at 1, 1.593..1.833 and 2.136..2.846 times pitch; a radius below 1 sets the decay
     * per sample, and the second and third decay faster as cutoff or timbre fall.
     */
    private fun configureModalMembrane() {
        val fundamentalRadius = (0.9972f + timbre * 0.0021f).coerceIn(0.985f, 0.99945f)
        val secondRadius = (fundamentalRadius - 0.0012f - (1f - cutoff) * 0.0018f).coerceIn(0.98f, 0.9988f)
        val thirdRadius = (fundamentalRadius - 0.0028f - (1f - timbre) * 0.0022f).coerceIn(0.975f, 0.9975f)
        val firstRatio = 1f
        val secondRatio = 1.593f + timbre * 0.24f
        val thirdRatio = 2.136f + timbre * 0.71f
        modalCoefficientA = modalCoefficient(fundamentalRadius, firstRatio)
        modalCoefficientB = modalCoefficient(secondRadius, secondRatio)
        modalCoefficientC = modalCoefficient(thirdRadius, thirdRatio)
        modalRadiusSquaredA = fundamentalRadius * fundamentalRadius
        modalRadiusSquaredB = secondRadius * secondRadius
        modalRadiusSquaredC = thirdRadius * thirdRadius
    }

    /**
     * 2r·cos(ω) is the feedback term of the two-pole recursion; the clamp keeps it inside ±2.
     */
    private fun modalCoefficient(radius: Float, ratio: Float): Float {
        val modeHz = (frequency * ratio).coerceIn(8f, sampleRate * 0.42f)
        return (2f * radius * cos(TAU * modeHz / sampleRate)).coerceIn(-1.999f, 1.999f)
    }

    /**
     * Non-finite input uses the fallback, finite input is held to 0..maximumSeconds, and at least
     * 1 sample results; e.g. 0.01 s at 48 kHz is 480.
     */
    private fun secondsToSamples(value: Float, fallback: Float, maximumSeconds: Float): Long {
        val seconds = if (value.isFinite()) value.coerceIn(0f, maximumSeconds) else fallback
        return (sampleRate * seconds).toLong().coerceAtLeast(1L)
    }

    /**
     * A deterministic noise seed from the lane seed, the note, the velocity and the step index.
     */
    private fun deterministicSeed(laneSeed: Long, note: Int, velocity: Int, stepIndex: Int): Int {
        // Note and velocity are shifted into separate bit ranges and the step is multiplied in,
        // then the high half is folded into the low; a zero result is replaced by a fixed value.
        var seed = laneSeed xor (note.toLong() shl 17)
        seed = seed xor (velocity.toLong() shl 33)
        seed = seed xor (stepIndex.toLong() * 0x45D9F3BL)
        val mixed = ((seed ushr 32) xor seed).toInt()
        return if (mixed == 0) 0x1234_ABCD else mixed
    }

    /**
     * Clearing the sign bit first keeps the result in 0 until bound for negative inputs.
     */
    private fun positiveIndex(value: Int, bound: Int): Int = (value and Int.MAX_VALUE) % bound

    /**
     * 3x² − 2x³: 0 and 1 stay put, 0.5 gives 0.5, and the slope is 0 at both ends.
     */
    private fun smoothStep(value: Float): Float = value * value * (3f - 2f * value)

    /**
     * Handles any finite value, negatives included, e.g. −0.2 becomes 0.8.
     */
    private fun wrapPhase(value: Float): Float {
        var wrapped = value
        while (wrapped >= 1f) wrapped -= 1f
        while (wrapped < 0f) wrapped += 1f
        return wrapped
    }

    /**
     * NaN or infinite settings fall back to the default; others are clamped to 0..1.
     */
    private fun safeUnit(value: Float, fallback: Float): Float = if (value.isFinite()) value.coerceIn(0f, 1f) else fallback

    private companion object {
        const val WAVETABLE_SIZE = 2048
        const val STRING_BUFFER_SIZE = 2048
        const val GRAIN_BUFFER_SIZE = 2048
        const val LOOP_BUFFER_SIZE = 4096
        const val SCANNED_TABLE_SIZE = 32
        const val SCANNED_MODE_COUNT = 4
        const val SCANNED_UPDATE_SAMPLES = 64
        const val LOOP_REFERENCE_FREQUENCY = 110f
        const val PHASE_BITS_SCALE = 16_777_216f
        const val PHASE_BITS_MASK = 0xFF_FFFF

        /**
         * Four sine shapes of 32 points, mode m doing m + 1 cycles, stored one mode after another;
         * updateScannedTarget indexes them as mode·32 + point.
         */
        val SCANNED_MODES = FloatArray(SCANNED_TABLE_SIZE * SCANNED_MODE_COUNT) { index ->
            val mode = index / SCANNED_TABLE_SIZE
            val point = index % SCANNED_TABLE_SIZE
            val period = mode + 1
            sin(period * point * 2.0 * PI / SCANNED_TABLE_SIZE).toFloat()
        }

        /**
         * One cycle of a fixed sum of sines at 1, 2, 3 and 5 cycles per table, built once and
         * shared by every voice.
         */
        val PROCEDURAL_WAVETABLE = FloatArray(WAVETABLE_SIZE) { index ->
            val t = index.toFloat() / WAVETABLE_SIZE
            val glass = sin(t * 2.0 * PI).toFloat() * 0.58f
            val chime = sin(t * 4.0 * PI + 0.21).toFloat() * 0.22f
            val reed = sin(t * 6.0 * PI + 0.47).toFloat() * 0.12f
            val air = sin(t * 10.0 * PI + 0.13).toFloat() * 0.06f
            glass + chime + reed + air
        }

        /**
         * Built once from a fixed seed, so every voice and run gets the same content: eight
         * 512-sample sections with their own levels, a tone and a second colour, an echo of the
         * sample 113 earlier at 0.24, and faint noise.
         */
        val PROCEDURAL_LOOP_BUFFER = FloatArray(LOOP_BUFFER_SIZE).also { buffer ->
            var state = 0x2468_ACE1
            fun localNoise(): Float {
                state = state * 1_664_525 + 1_013_904_223
                return (state ushr 8) * (1f / (1 shl 23)) - 1f
            }

            for (index in buffer.indices) {
                val rawNoise = localNoise()
                val phase = (index * 0.0022916666f) % 1f
                // measure is 0..7, each covering 512 samples.
                val measure = index * 8 / LOOP_BUFFER_SIZE
                val amplitude = when (measure) {
                    0, 3, 5 -> 1f
                    1, 6 -> 0.62f
                    else -> 0.34f
                }
                val tone = sin(phase * 2.0 * PI).toFloat() * amplitude * 0.59f
                val secondColor = sin(((phase * 0.5f + measure * 0.071f) % 1f) * 2.0 * PI).toFloat() * 0.18f
                val delayedReflection = buffer.getOrElse(index - 113) { 0f } * 0.24f
                buffer[index] = (tone + secondColor + delayedReflection + rawNoise * 0.025f).coerceIn(-1f, 1f)
            }
        }

        /**
         * Fixed-seed table of a slightly wobbling 7-cycle sine, smoothed noise and a 13-cycle
         * partial, clamped to ±1.
         */
        val PROCEDURAL_GRAIN_BUFFER = FloatArray(GRAIN_BUFFER_SIZE).also { buffer ->
            var state = 0x1357_9BDF
            var smoothedNoise = 0f
            fun localNoise(): Float {
                state = state * 1_664_525 + 1_013_904_223
                return (state ushr 8) * (1f / (1 shl 23)) - 1f
            }

            for (index in buffer.indices) {
                val rawNoise = localNoise()
                smoothedNoise += (rawNoise - smoothedNoise) * 0.065f
                val t = index.toFloat() / GRAIN_BUFFER_SIZE
                val modulated = t * 7f + sin(t * 6.0 * PI).toFloat() * 0.07f
                val fractionalPhase = modulated - floor(modulated)
                val partial = sin(fractionalPhase * 2.0 * PI).toFloat() * 0.48f
                val upperPartial = sin((13f * t + 0.21f) * 2.0 * PI).toFloat() * 0.16f
                buffer[index] = (partial + smoothedNoise * 0.36f + upperPartial).coerceIn(-1f, 1f)
            }
        }
    }
}
