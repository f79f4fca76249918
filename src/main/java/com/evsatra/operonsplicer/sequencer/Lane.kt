/*
 * Lane is one serializable sequencer track that holds its mix, note-generation and envelope
 * settings, an active pattern and a list of stored pattern slots. sanitized passes every bounded
 * field through clamped and rebuilds the slot list. The two slot methods take a 1-based slot
 * number, exchange patterns between the active pattern and the slots, and end with sanitized.
 */
package com.evsatra.operonsplicer.sequencer

import com.evsatra.operonsplicer.util.clamped
import kotlinx.serialization.Serializable

@Serializable
data class Lane(
    val id: String,
    val name: String,
    val role: LaneRole,
    val midiChannel: Int,
    val enabled: Boolean = true,
    val muted: Boolean = false,
    val solo: Boolean = false,
    val locked: Boolean = false,
    val volume: Float = 0.65f,
    val pan: Float = 0.0f,
    val fxSend: Float = 0.35f,
    val octaveOffset: Int = 0,
    val transpose: Int = 0,
    val density: Float = 0.5f,
    val mutation: Float = 0.25f,
    val probability: Float = 0.9f,
    val velocityMin: Int = 68,
    val velocityMax: Int = 112,
    val gateLength: Float = 0.55f,
    val ratchetProbability: Float = 0.05f,
    val swingAmount: Float = 0f,
    val patternLength: Int = 16,
    val direction: DirectionMode = DirectionMode.Forward,
    val engineType: EngineType = EngineType.SimpleSynth,
    val waveform: Waveform = Waveform.Saw,
    val attack: Float = 0.01f,
    val decay: Float = 0.18f,
    val sustain: Float = 0.55f,
    val release: Float = 0.18f,
    val filterCutoff: Float = 0.58f,
    val timbre: Float = 0.35f,
    val pattern: Pattern = Pattern(),
    val patternSlots: List<Pattern> = emptyList(),
    val seed: Long = 1L,
    val velocityExpression: Float = 0f,
    val soundSeed: Long? = null,
) {
    /**
     * Returns a copy and leaves this lane unchanged; the pattern length is settled first because
     * both the active pattern and the slot-0 fallback are resized to it.
     */
    fun sanitized(): Lane {
        val safePatternLength = patternLength.clamped(1, 64)
        val safePattern = pattern.resized(safePatternLength)
        // Passing safePattern makes an empty slot list fall back to the resized pattern rather
        // than the raw one.
        val safeSlots = normalizedPatternSlots(safePattern)
        return copy(
            midiChannel = midiChannel.clamped(1, 16),
            volume = volume.clamped(0f, 1f),
            pan = pan.clamped(-1f, 1f),
            fxSend = fxSend.clamped(0f, 1f),
            octaveOffset = octaveOffset.clamped(-4, 4),
            transpose = transpose.clamped(-24, 24),
            density = density.clamped(0f, 1f),
            mutation = mutation.clamped(0f, 1f),
            probability = probability.clamped(0f, 1f),
            velocityMin = velocityMin.clamped(1, 127),
            velocityMax = velocityMax.clamped(1, 127),
            gateLength = gateLength.clamped(0.05f, 1f),
            ratchetProbability = ratchetProbability.clamped(0f, 1f),
            swingAmount = swingAmount.clamped(0f, 0.65f),
            patternLength = safePatternLength,
            attack = attack.clamped(0.001f, 2f),
            decay = decay.clamped(0.001f, 4f),
            sustain = sustain.clamped(0f, 1f),
            release = release.clamped(0.005f, 8f),
            filterCutoff = filterCutoff.clamped(0f, 1f),
            timbre = timbre.clamped(0f, 1f),
            pattern = safePattern,
            patternSlots = safeSlots,
            velocityExpression = velocityExpression.let { value ->
                if (value.isFinite()) value.clamped(0f, 1f) else 0f
            },
        )
    }

    /**
     * Always returns exactly PATTERN_SLOT_COUNT patterns, and stored slots past that count are
     * dropped. For example, with two stored slots, indexes 0 and 1 are sanitized copies and every
     * later index is a fresh pattern with activePattern.length blank steps.
     */
    fun normalizedPatternSlots(activePattern: Pattern = pattern.resized(patternLength)): List<Pattern> {
        val storedSlots = patternSlots.ifEmpty { listOf(activePattern) }
        return List(PATTERN_SLOT_COUNT) { index ->
            storedSlots.getOrNull(index)?.sanitized()
                ?: if (index == 0) activePattern.sanitized() else Pattern(List(activePattern.length) { PatternStep() })
        }
    }

    fun withSelectedPatternSlot(slot: Int): Lane {
        // Slot numbers are 1-based, so 0 or a negative number selects slot 1 and an oversized
        // number selects the last slot.
        val safeSlot = slot.coerceIn(1, PATTERN_SLOT_COUNT)
        val slots = normalizedPatternSlots()
        val selected = slots[safeSlot - 1].sanitized()
        return copy(
            pattern = selected,
            patternLength = selected.length,
            patternSlots = slots,
        ).sanitized()
    }

    fun withPatternStoredInSlot(slot: Int, nextPattern: Pattern = pattern): Lane {
        val safeSlot = slot.coerceIn(1, PATTERN_SLOT_COUNT)
        val slots = normalizedPatternSlots().toMutableList()
        val storedPattern = nextPattern.sanitized()
        // The new pattern becomes both the active pattern and the slot's content, so the two stay
        // identical after this call.
        slots[safeSlot - 1] = storedPattern
        return copy(
            pattern = storedPattern,
            patternLength = storedPattern.length,
            patternSlots = slots,
        ).sanitized()
    }
}
