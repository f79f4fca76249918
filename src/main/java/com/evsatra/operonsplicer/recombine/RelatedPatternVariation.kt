/*
 * Derives a nearby variant of a sequencer pattern. Mutation amount and drift are clamped and
 * averaged into one 0..1 amount, which scales how many unlocked, audible steps change and by how
 * much. Each changed step gets a velocity shift, a gate nudge or, on plain off-beats, a ratchet
 * change. All random choices come from a SplitMix64 seeded by the caller, so equal inputs give an
 * equal result.
 */
package com.evsatra.operonsplicer.recombine

import com.evsatra.operonsplicer.sequencer.Pattern
import com.evsatra.operonsplicer.sequencer.PatternStep
import com.evsatra.operonsplicer.util.SplitMix64

internal object RelatedPatternVariation {
    fun vary(
        pattern: Pattern,
        seed: Long,
        mutationAmount: Float,
        drift: Float,
        stepsPerBeat: Int = 4
    ): Pattern {
        // Non-finite inputs count as zero.
        val mutation = mutationAmount.takeIf { it.isFinite() }?.coerceIn(0f, 1f) ?: 0f
        val safeDrift = drift.takeIf { it.isFinite() }?.coerceIn(0f, 1f) ?: 0f
        // Example: mutation 0.6 and drift 0.2 give an amount of 0.4.
        val amount = ((mutation + safeDrift) * 0.5f)
        // A zero amount or an empty pattern returns the input object itself.
        if (amount == 0f || pattern.steps.isEmpty()) return pattern
        val rng = SplitMix64(seed)
        val steps = pattern.steps.toMutableList()
        val activeCandidates = steps.indices
            .filter { index -> steps[index].active && steps[index].probability > 0f }
        if (activeCandidates.isEmpty()) {
            // Nothing audible: turn one unlocked step on instead.
            val fallbackCandidates = steps.indices.filter { index -> !steps[index].mutationLock }
            if (fallbackCandidates.isEmpty()) return pattern
            val index = fallbackCandidates[rng.nextInt(fallbackCandidates.size)]
            val step = steps[index]
            // The step is made audible: velocity raised to at least 64, full probability and tie
            // cleared.
            steps[index] = step.copy(
                active = true,
                velocity = step.velocity.coerceIn(64, 127),
                probability = 1f,
                tie = false
            )
            return pattern.copy(steps = steps)
        }

        val candidates = activeCandidates.filterNot { index -> steps[index].mutationLock }.toMutableList()
        if (candidates.isEmpty()) return pattern
        // Example: 12 audible steps give maxChanges 3, and an amount of 0.5 then yields 1 + (2 *
        // 0.5).toInt() = 2 changes, capped by the unlocked candidate count. Fewer than 8 audible
        // steps allow only one change.
        val maxChanges = (activeCandidates.size / 4).coerceIn(1, 4)
        val changeCount = (1 + ((maxChanges - 1) * amount).toInt()).coerceAtMost(candidates.size)
        val stepsPerBeatSafe = stepsPerBeat.coerceAtLeast(1)
        repeat(changeCount) {
            // Removing the chosen index keeps a step from being changed twice in one call.
            val index = candidates.removeAt(rng.nextInt(candidates.size))
            val step = steps[index]
            // Ratchet changes are only allowed on plain off-beat steps.
            val offBeat = index % stepsPerBeatSafe != 0 && !step.accent && !step.tie
            val operations = if (offBeat) 3 else 2
            steps[index] = when (rng.nextInt(operations)) {
                0 -> varyVelocity(step, rng, amount)
                1 -> {
                    val direction = if (rng.chance(0.5f)) 1f else -1f
                    val nudge = direction * (0.02f + amount * 0.10f)
                    // If clamping to 0.05..1 leaves the gate unchanged, the nudge is applied in
                    // the other direction. Example: an amount of 0.5 gives a nudge of 0.07.
                    val gate = (step.gate + nudge).coerceIn(0.05f, 1f).let { gate ->
                        if (gate == step.gate) (step.gate - nudge).coerceIn(0.05f, 1f) else gate
                    }
                    step.copy(gate = gate)
                }
                else -> {
                    // A ratchet count above 1 drops by one; otherwise the step becomes a double
                    // ratchet.
                    val ratchetCount = if (step.ratchetCount > 1) step.ratchetCount - 1 else 2
                    step.copy(ratchetCount = ratchetCount)
                }
            }
        }
        return pattern.copy(steps = steps)
    }

    private fun varyVelocity(
        step: PatternStep,
        rng: SplitMix64,
        amount: Float
    ): PatternStep {
        // The magnitude bound grows with amount: at 0.5 it is (5.5).toInt() + 1 = 6.
        val magnitude = 1 + rng.nextInt((amount * 11).toInt() + 1)
        val direction = if (rng.chance(0.5f)) 1 else -1
        var velocity = (step.velocity + magnitude * direction).coerceIn(1, 127)
        // Clamped back to the same value: go the other way.
        if (velocity == step.velocity) velocity = (step.velocity - magnitude * direction).coerceIn(1, 127)
        return step.copy(velocity = velocity)
    }
}
