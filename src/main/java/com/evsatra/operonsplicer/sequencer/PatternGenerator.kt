/*
 * Builds step patterns for a lane from a seed: generateWithStyle sanitizes the lane, seeds one
 * SplitMix64 from the seed and lane role, fills a list of empty steps with one style builder, then
 * forces an audible step and sanitizes every step. generate always uses Organic, which dispatches
 * on role, while generateVaried first picks a style with its own generator. Each builder draws
 * from the shared rng in a fixed order, so adding, removing or reordering a draw in any helper
 * changes every later step for the same seed.
 */
package com.evsatra.operonsplicer.sequencer

import com.evsatra.operonsplicer.music.HarmonyState
import com.evsatra.operonsplicer.util.clamped
import com.evsatra.operonsplicer.util.SplitMix64
import kotlin.math.roundToInt

object PatternGenerator {
    fun generate(lane: Lane, harmony: HarmonyState, seed: Long = lane.seed): Pattern =
        generateWithStyle(lane, harmony, seed, PatternStyle.Organic)

    fun generateVaried(lane: Lane, harmony: HarmonyState, seed: Long = lane.seed): Pattern {
        // The selector is a separate generator, so choosing a style takes no values from the
        // generator that later builds the steps; the role term makes lanes sharing a seed able to
        // land on different styles.
        val selector = SplitMix64(seed xor 0x9E3779B97F4A7C15UL.toLong() xor (lane.role.ordinal.toLong() shl 27))
        val style = PatternStyle.entries[selector.nextInt(PatternStyle.entries.size)]
        return generateWithStyle(lane, harmony, seed, style)
    }

    fun generateWithStyle(
        lane: Lane,
        harmony: HarmonyState,
        seed: Long = lane.seed,
        style: PatternStyle,
    ): Pattern {
        val safeLane = lane.sanitized()
        // Shifting the role ordinal into the high bits gives lanes of different roles but the same
        // seed different step streams.
        val rng = SplitMix64(seed xor (safeLane.role.ordinal.toLong() shl 32))
        // Lengths outside 1..64 are pulled into range, so steps always has at least one slot and
        // steps[0] below is valid.
        val length = safeLane.patternLength.clamped(1, 64)
        val steps = MutableList(length) { PatternStep() }

        when (style) {
            PatternStyle.Organic -> {
                when (safeLane.role) {
                    LaneRole.Bass -> sparseBass(steps, safeLane, rng)
                    LaneRole.Hook -> hookBuilder(steps, safeLane, rng)
                    LaneRole.Harmony -> harmonicFill(steps, safeLane, rng)
                    LaneRole.Texture -> textureSprinkle(steps, safeLane, rng)
                }
            }
            PatternStyle.Euclidean -> euclideanPattern(steps, safeLane, rng)
            PatternStyle.Clave -> clavePattern(steps, safeLane, rng)
            PatternStyle.Arpeggio -> arpeggioPattern(steps, safeLane, rng)
            PatternStyle.Syncopated -> syncopatedPattern(steps, safeLane, rng)
        }

        // Make sure the pattern always has at least one audible step.
        if (steps.none { it.active }) {
            // The one-entry contour gives degree 0; for Bass and Hook the step lands accented
            // because index 0 passes both accent tests in patternedStep.
            steps[0] = patternedStep(safeLane, rng, ordinal = 0, stepIndex = 0, contour = intArrayOf(0))
        }

        return Pattern(steps.map { it.sanitized() })
    }

    /**
     * Spreads pulses hits as evenly as possible. A slot is on when its rotated index times pulses,
     * mod length, falls below pulses, which yields exactly pulses hits. Example: length 8, pulses
     * 3, rotation 0 gives hits at 0, 3 and 6, since 0, 9 mod 8 = 1 and 18 mod 8 = 2 are below 3.
     */
    fun euclidean(length: Int, pulses: Int, rotation: Int = 0): List<Boolean> {
        val safeLength = length.clamped(1, 64)
        val safePulses = pulses.clamped(0, safeLength)
        // Zero and full pulse counts are returned directly as all-off and all-on lists.
        if (safePulses == 0) return List(safeLength) { false }
        if (safePulses == safeLength) return List(safeLength) { true }
        return List(safeLength) { index ->
            val shifted = (index - rotation).floorMod(safeLength)
            (shifted * safePulses % safeLength) < safePulses
        }
    }

    private fun euclideanPattern(steps: MutableList<PatternStep>, lane: Lane, rng: SplitMix64) {
        // Pulse count grows with density from 12% to 80% of the length; 16 steps at density 0.5
        // gives 16 × 0.46 = 7.36, rounded to 7, and it never drops below one hit.
        val pulses = (steps.size * (0.12f + lane.density * 0.68f)).roundToInt().coerceIn(1, steps.size)
        val mask = euclidean(steps.size, pulses, rotation = rng.nextInt(steps.size))
        var ordinal = 0
        mask.forEachIndexed { index, enabled ->
            if (enabled) {
                steps[index] = patternedStep(lane, rng, ordinal, index, intArrayOf(0, 2, 4, 7, 4, 2))
                ordinal++
            }
        }
    }

    private fun clavePattern(steps: MutableList<PatternStep>, lane: Lane, rng: SplitMix64) {
        // The clave grid is 16 steps long, so any length that is not a whole number of bars falls
        // back to the Euclidean builder.
        if (steps.size % 16 != 0) {
            euclideanPattern(steps, lane, rng)
            return
        }
        val variants = arrayOf(
            intArrayOf(0, 3, 6, 10, 12),
            intArrayOf(2, 4, 8, 11, 14),
            intArrayOf(0, 3, 7, 10, 12),
            intArrayOf(2, 4, 8, 11, 15),
        )
        // Each variant lists the on-positions within one bar; only the first listed position gets
        // the accent.
        val accents = variants[rng.nextInt(variants.size)]
        val rotation = rng.nextInt(4)
        var ordinal = 0
        for (index in steps.indices) {
            // Rotated position within a 16-step clave bar.
            val clavePosition = (index - rotation).floorMod(16)
            val isClave = clavePosition in accents
            // Support hits only fill odd steps off the clave grid, and their chance draw happens
            // only for those steps.
            val support = !isClave && index % 2 == 1 && rng.chance(lane.density * 0.16f)
            if (isClave || support) {
                val base = patternedStep(lane, rng, ordinal, index, intArrayOf(0, 2, 1, 3, 2))
                // Support steps are ghost notes: about half velocity, lower probability and a
                // shorter gate, never accented.
                steps[index] = if (support) {
                    base.copy(
                        velocity = (base.velocity * 0.55f).roundToInt().coerceIn(1, 127),
                        probability = (base.probability * 0.72f).coerceIn(0f, 1f),
                        gate = (base.gate * 0.48f).coerceIn(0.05f, 1f),
                        accent = false,
                    )
                } else {
                    base.copy(
                        accent = clavePosition == accents.first(),
                    )
                }
                ordinal++
            }
        }
    }

    private fun arpeggioPattern(steps: MutableList<PatternStep>, lane: Lane, rng: SplitMix64) {
        val roleBias = when (lane.role) {
            LaneRole.Bass -> 0.42f
            LaneRole.Hook -> 0.74f
            LaneRole.Harmony -> 0.58f
            LaneRole.Texture -> 0.66f
        }
        // Pulses scale with a role bias and density: Hook on 16 steps gives 16 × 0.74 × 1.0 =
        // 11.84, about 12, at full density, and 16 × 0.74 × 0.45 = 5.33, about 5, at zero density.
        val pulses = (steps.size * (roleBias * (0.45f + lane.density * 0.55f))).roundToInt().coerceIn(1, steps.size)
        val mask = euclidean(steps.size, pulses, rotation = rng.nextInt(steps.size))
        // Adding the role ordinal shifts the contour choice, so roles sharing a draw value get
        // different shapes.
        val contour = when ((rng.nextInt(3) + lane.role.ordinal) % 3) {
            0 -> intArrayOf(0, 1, 2, 3, 2, 1)
            1 -> intArrayOf(0, 2, 1, 3)
            else -> intArrayOf(0, 2, 4, 7, 4, 2)
        }
        var ordinal = 0
        mask.forEachIndexed { index, enabled ->
            if (enabled) {
                steps[index] = patternedStep(lane, rng, ordinal, index, contour)
                ordinal++
            }
        }
    }

    private fun syncopatedPattern(steps: MutableList<PatternStep>, lane: Lane, rng: SplitMix64) {
        var ordinal = 0
        for (index in steps.indices) {
            // In a 16-step bar these offbeats are steps 2, 3, 6, 7, 10, 11, 14 and 15.
            val offbeat = index % 4 == 2 || index % 8 == 3 || index % 8 == 7
            val roleGate = when (lane.role) {
                LaneRole.Bass -> index % 8 == 0
                LaneRole.Hook -> index % 4 == 0
                LaneRole.Harmony -> index % 8 == 0
                LaneRole.Texture -> false
            }
            // Short-circuiting means the chance roll is drawn only on offbeats that are not
            // already role-gated, which keeps the draw count tied to the grid.
            val active = roleGate || (offbeat && rng.chance(0.42f + lane.density * 0.5f))
            // Soft steps are quiet, short fills on odd steps that did not become active.
            val soft = !active && index % 2 == 1 && rng.chance(lane.density * 0.18f)
            if (!active && !soft) continue
            val base = patternedStep(lane, rng, ordinal, index, intArrayOf(0, 3, 1, 4, 2, 5))
            steps[index] = if (soft) {
                base.copy(
                    velocity = (base.velocity * (0.42f + rng.nextFloat() * 0.16f)).roundToInt().coerceIn(1, 127),
                    probability = (base.probability * 0.68f).coerceIn(0f, 1f),
                    gate = (0.15f + rng.nextFloat() * 0.15f).coerceIn(0.05f, 1f),
                    accent = false,
                )
            } else {
                base.copy(accent = roleGate)
            }
            ordinal++
        }
    }

    private fun patternedStep(
        lane: Lane,
        rng: SplitMix64,
        ordinal: Int,
        stepIndex: Int,
        contour: IntArray,
    ): PatternStep {
        // The ordinal counts placed notes, not grid slots, so the contour walks one entry per note
        // and wraps.
        val contourDegree = contour[ordinal % contour.size]
        val base = baseStep(lane, rng)
        return when (lane.role) {
            LaneRole.Bass -> base.copy(
                degree = contourDegree % 3 * 2,
                chordToneIndex = contourDegree % 3,
                accent = stepIndex % 8 == 0,
            )
            LaneRole.Hook -> base.copy(
                degree = contourDegree + if (ordinal % 7 == 6) 7 else 0,
                accent = stepIndex % 4 == 0,
            )
            LaneRole.Harmony -> base.copy(
                chordToneIndex = contourDegree % 4,
                gate = (base.gate + 0.22f).coerceIn(0.05f, 1f),
                velocity = base.velocity.coerceAtMost(104),
            )
            LaneRole.Texture -> base.copy(
                degree = contourDegree + ordinal % 3 * 2,
                octaveOffset = if (ordinal % 4 == 3) 1 else 0,
                probability = (base.probability * (0.72f + rng.nextFloat() * 0.28f)).coerceIn(0f, 1f),
            )
        }
    }

    private fun sparseBass(steps: MutableList<PatternStep>, lane: Lane, rng: SplitMix64) {
        for (index in steps.indices) {
            val downbeat = index % 4 == 0
            // Downbeats every four steps are always on; other steps roll against a share of
            // density.
            val active = downbeat || rng.chance(lane.density * 0.35f)
            if (active) {
                val degree = when {
                    // Every eighth step is the root; other active steps pick chord tone 1 seventy
                    // percent of the time, else tone 2, and degree is twice the tone.
                    index % 8 == 0 -> 0
                    rng.chance(0.7f) -> 1
                    else -> 2
                }
                steps[index] = baseStep(lane, rng).copy(degree = degree * 2, chordToneIndex = degree)
            }
        }
    }

    private fun hookBuilder(steps: MutableList<PatternStep>, lane: Lane, rng: SplitMix64) {
        // Builds a four-note motif with degrees 0 to 13; steps reuse it by position, so the motif
        // repeats every four steps.
        val motif = List(4) { rng.nextInt(7) + if (rng.chance(0.35f)) 7 else 0 }
        for (index in steps.indices) {
            val active = rng.chance(lane.density * if (index % 4 == 0) 1f else 0.8f)
            if (active) {
                val motifDegree = motif[index % motif.size]
                // Mutation nudges the degree by -1, 0 or +1, so a motif degree of 0 can become -1
                // before sanitizing.
                val mutation = if (rng.chance(lane.mutation * 0.5f)) rng.nextInt(3) - 1 else 0
                steps[index] = baseStep(lane, rng).copy(degree = motifDegree + mutation, accent = index % 4 == 0)
            }
        }
    }

    private fun harmonicFill(steps: MutableList<PatternStep>, lane: Lane, rng: SplitMix64) {
        for (index in steps.indices) {
            val anchor = index % 4 == 0
            // Every fourth step anchors the part; other even steps fill in by density, and odd
            // steps stay silent.
            val active = anchor || (index % 2 == 0 && rng.chance(lane.density * 0.35f))
            if (active) {
                steps[index] = baseStep(lane, rng).copy(
                    chordToneIndex = listOf(1, 2, 3, 0)[rng.nextInt(4)],
                    velocity = (lane.velocityMin + rng.nextInt((lane.velocityMax - lane.velocityMin).coerceAtLeast(1))).clamped(48, 104),
                    gate = 0.82f,
                )
            }
        }
    }

    private fun textureSprinkle(steps: MutableList<PatternStep>, lane: Lane, rng: SplitMix64) {
        for (index in steps.indices) {
            // Density blends lane density and mutation; the cap of 0.85 is applied inside the
            // chance call.
            val density = lane.density * 0.75f + lane.mutation * 0.25f
            if (rng.chance(density.clamped(0f, 0.85f))) {
                steps[index] = baseStep(lane, rng).copy(
                    degree = rng.nextInt(14),
                    octaveOffset = if (rng.chance(0.45f)) 1 else 0,
                    probability = (lane.probability * (0.65f + rng.nextFloat() * 0.35f)).clamped(0f, 1f),
                    ratchetCount = if (rng.chance(lane.ratchetProbability + lane.mutation * 0.25f)) 2 + rng.nextInt(3) else 1,
                )
            }
        }
    }

    private fun baseStep(lane: Lane, rng: SplitMix64): PatternStep {
        // The +1 below makes velocityMax reachable and keeps the bound positive. The minimum of 0
        // gives a fixed velocity when velocityMax is not above velocityMin.
        val velocityRange = (lane.velocityMax - lane.velocityMin).coerceAtLeast(0)
        // Probability and gate come straight from the lane, and fields not named here keep
        // PatternStep's defaults, which each builder then overrides with copy.
        return PatternStep(
            active = true,
            velocity = (lane.velocityMin + rng.nextInt(velocityRange + 1)).clamped(1, 127),
            probability = lane.probability,
            gate = lane.gateLength,
            ratchetCount = 1,
        )
    }
}
