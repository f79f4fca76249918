/*
 * Builds new VariantState values by seeded randomizing, recombining and mutating of lanes,
 * harmony, FX, modulation and tempo. Each result is a RecombineResult that carries the seed used,
 * the affected domains and an explanation. The entry points transform and recombine derive a seed,
 * build a SplitMix64 from it, clamp mutation and drift to 0..1 and pass work to a kind- or
 * domain-specific helper. When stayRelated is set, pattern work goes to a related-pattern path
 * instead. Lane randomness comes from rng forks keyed on each lane id's first character, and FX
 * and modulation use fixed fork salts. Every result writes the seed, drift and mutation back into
 * the variant's metadata.
 */
package com.evsatra.operonsplicer.recombine

import com.evsatra.operonsplicer.modulation.ModulationState
import com.evsatra.operonsplicer.music.Chord
import com.evsatra.operonsplicer.music.ChordProgression
import com.evsatra.operonsplicer.music.ChordType
import com.evsatra.operonsplicer.music.NoteName
import com.evsatra.operonsplicer.music.ScaleLibrary
import com.evsatra.operonsplicer.presets.FxMemoryMode
import com.evsatra.operonsplicer.presets.FxPaletteLibrary
import com.evsatra.operonsplicer.presets.FxState
import com.evsatra.operonsplicer.presets.GranularPitchMode
import com.evsatra.operonsplicer.presets.SoundRecipeLibrary
import com.evsatra.operonsplicer.presets.VariantState
import com.evsatra.operonsplicer.sequencer.DirectionMode
import com.evsatra.operonsplicer.sequencer.Lane
import com.evsatra.operonsplicer.sequencer.PatternGenerator
import com.evsatra.operonsplicer.sequencer.Waveform
import com.evsatra.operonsplicer.util.SplitMix64
import com.evsatra.operonsplicer.util.clamped

/**
 * Holds no mutable state. Each call works only on its arguments and on the seeded generators it
 * builds from them.
 */
object RecombineEngine {
    /**
     * Pool of names drawn at random when a full All recombine or a Randomize transform renames the
     * variant. Other paths instead add a suffix to the existing name.
     */
    private val variantNames = listOf(
        "Glass Larva",
        "Basilica Static",
        "Clockrot Animal",
        "Carbon Saint",
        "Oilcan Seraph",
        "Broken Arcade Orchid",
        "Static Marigold",
        "Copper Choir",
        "Neon Bone Orchard",
        "Memory Wasp",
    )

    /**
     * Applies one TransformKind to a variant. stayRelated defaults to the request's own flag, and
     * it changes behaviour only for Recombine. activePatternSlot matters only on the related path,
     * where it names the slot that receives varied patterns.
     */
    fun transform(
        current: VariantState,
        request: TransformRequest,
        stayRelated: Boolean = request.stayRelated,
        activePatternSlot: Int = 1,
    ): RecombineResult {
        // Unless overridden, the seed mixes the previous seed with the transform kind and the drift.
        val seed = request.seedOverride ?: (current.metadata.recombineSeed xor request.kind.ordinal.toLong() xor ((request.drift * 10_000).toLong() shl 12))
        // Seed example: with no override, a drift of 0.5 gives 5000 shl 12 = 20,480,000. That
        // value is xored with the previous seed and the kind's ordinal. The raw, unclamped drift
        // feeds the seed, while the clamped copies below drive the actual edits.
        val rng = SplitMix64(seed)
        val mutation = request.mutationAmount.clamped(0f, 1f)
        val drift = request.drift.clamped(0f, 1f)
        // Every helper receives this sanitized copy, never current itself.
        val currentSafe = current.sanitized()

        // Related recombination evolves each lane's existing pattern instead of rotating material
        // between lanes. The domain is fixed to Pattern, so every unlocked lane is in scope, and
        // the rng built above is not used.
        if (stayRelated && request.kind == TransformKind.Recombine) {
            return varyRelatedPatterns(currentSafe, RecombineDomain.Pattern, request.locks, seed, mutation, drift, activePatternSlot)
        }

        // Each kind maps to exactly one helper. Recombine gets no rng because its lane rotation
        // uses no randomness. Drift gets no drift argument because it draws its own.
        return when (request.kind) {
            TransformKind.Randomize -> randomizeVariant(currentSafe, request, rng, seed, mutation, drift)
            TransformKind.Recombine -> recombineVariantMaterial(currentSafe, request, seed, mutation, drift)
            TransformKind.Mutate -> mutateVariantFxAndMod(currentSafe, request, rng, seed, mutation, drift)
            TransformKind.Engines -> randomizeEngineMaterial(currentSafe, request, rng, seed, mutation, drift)
            TransformKind.Drift -> randomizeDriftMaterial(currentSafe, request, rng, seed, mutation)
        }
    }

    /**
     * Recombines one RecombineDomain. The lane, FX, modulation and tempo blocks run in that order,
     * each gated by the domain and by the relevant locks. The name and metadata are written last.
     */
    fun recombine(
        current: VariantState,
        request: RecombineRequest,
        stayRelated: Boolean = request.stayRelated,
        activePatternSlot: Int = 1,
    ): RecombineResult {
        // Unlike transform, this seed shifts drift by 8 bits and mixes in the domain's ordinal.
        // For example, drift 0.25 gives 2500 shl 8 = 640,000 before the xors.
        val seed = request.seedOverride ?: (current.metadata.recombineSeed xor request.domain.ordinal.toLong() xor ((request.drift * 10_000).toLong() shl 8))
        val rng = SplitMix64(seed)
        val mutation = request.mutationAmount.clamped(0f, 1f)
        val drift = request.drift.clamped(0f, 1f)
        val affected = mutableListOf<RecombineDomain>()
        // next accumulates each block's output, and later blocks copy from it rather than from
        // current.
        var next = current.sanitized()

        // Non-null only for LaneA..LaneD. In those cases it narrows lane edits to the one lane
        // with the matching id.
        val laneId = laneDomainId(request.domain)
        // With stayRelated, the pattern-bearing domains take the related path and return at once.
        // Sound, Fx, Memory and Modulation fall through to normal recombination even when
        // stayRelated is set.
        if (stayRelated && (request.domain == RecombineDomain.All || request.domain == RecombineDomain.Pattern || laneId != null)) {
            return varyRelatedPatterns(next, request.domain, request.locks, seed, mutation, drift, activePatternSlot)
        }

        // Lane work runs for All, Pattern, Sound and the four lane domains. recombineLane then
        // decides per domain whether the pattern, the sound or both change.
        if (request.domain == RecombineDomain.All || laneId != null || request.domain == RecombineDomain.Pattern || request.domain == RecombineDomain.Sound) {
            val updatedLanes = next.lanes.map { lane ->
                val inScope = laneId == null || lane.id == laneId
                // A lane is left untouched if it is out of scope, locked on the lane itself, or
                // locked in the request's lock set.
                if (!inScope || lane.locked || request.locks.laneLocked(lane.id)) {
                    lane
                } else {
                    // Domains are appended once per changed lane, so duplicates build up and are
                    // removed by distinct() at the end. A lane domain reports itself, All reports
                    // both Pattern and Sound, and Pattern or Sound report themselves.
                    if (laneId != null) affected += request.domain else if (request.domain == RecombineDomain.All) affected += listOf(RecombineDomain.Pattern, RecombineDomain.Sound) else if (request.domain == RecombineDomain.Sound) affected += RecombineDomain.Sound else affected += RecombineDomain.Pattern
                    // Each lane's fork is salted with the code of its id's first character, for
                    // example 65 for A. Lane ids must therefore be non-empty, and lanes whose ids
                    // share a first character get the same salt.
                    recombineLane(lane, next, rng.fork(lane.id.first().code.toLong()), request.domain, request.locks, mutation, drift)
                }
            }
            next = next.copy(lanes = updatedLanes)
        }

        if ((request.domain == RecombineDomain.All || request.domain == RecombineDomain.Fx || request.domain == RecombineDomain.Memory) && !request.locks.fx) {
            // In Memory mode the current delay and reverb are kept. Fx and All start from a random
            // palette; see recombineFx.
            next = next.copy(fx = recombineFx(next.fx, rng.fork(0xF00D), mutation, drift, request.domain == RecombineDomain.Memory))
            affected += if (request.domain == RecombineDomain.Memory) RecombineDomain.Memory else RecombineDomain.Fx
        }

        // Each LFO depth moves by up to ±0.5·drift. randomDepth is pushed up by 0.25·mutation plus
        // up to ±0.1, so mutation 1 with a draw of 0.5 adds exactly 0.25. Rates and other
        // modulation fields are left as they are.
        if ((request.domain == RecombineDomain.All || request.domain == RecombineDomain.Modulation) && !request.locks.modulation) {
            val mod = next.modulation
            next = next.copy(
                modulation = mod.copy(
                    lfo1Depth = (mod.lfo1Depth + (rng.nextFloat() - 0.5f) * drift).clamped(0f, 1f),
                    lfo2Depth = (mod.lfo2Depth + (rng.nextFloat() - 0.5f) * drift).clamped(0f, 1f),
                    randomDepth = (mod.randomDepth + 0.25f * mutation + (rng.nextFloat() - 0.5f) * 0.2f).clamped(0f, 1f),
                ),
            )
            affected += RecombineDomain.Modulation
        }

        // Tempo changes only for a full All recombine. A narrower domain never moves the BPM.
        if (request.domain == RecombineDomain.All && !request.locks.tempo) {
            // The shift lies within ±14·drift. For example, drift 0.5 and a draw of 0.9 give
            // (0.4)·28·0.5 = +5.6 BPM, and the result is then clamped to 40..240.
            val bpmShift = (rng.nextFloat() - 0.5f) * 28f * drift
            next = next.copy(transport = next.transport.copy(bpm = (next.transport.bpm + bpmShift).clamped(40f, 240f)))
        }

        // Only All picks a fresh name. Other domains append " Drift" to the current name, so
        // repeated calls keep lengthening it.
        val variantName = if (request.domain == RecombineDomain.All) variantNames[rng.nextInt(variantNames.size)] else next.metadata.variantName + " Drift"
        // Stores the seed actually used plus the clamped drift and mutation. A later call without
        // an override therefore builds its seed from this one.
        next = next.copy(
            metadata = next.metadata.copy(
                schemaVersion = 3,
                variantName = variantName,
                recombineSeed = seed,
                drift = drift,
                mutation = mutation,
            ),
        ).sanitized()

        // If every targeted part was locked, affected is empty and the requested domain is
        // reported anyway.
        return RecombineResult(
            variant = next,
            affectedDomains = affected.distinct().ifEmpty { listOf(request.domain) },
            seedUsed = seed,
            explanation = "Recombined ${request.domain.name} with drift %.2f".format(drift),
        )
    }

    /**
     * Forces the Pattern domain. With stayRelated it always takes the related path; otherwise it
     * regenerates unlocked lane patterns and leaves sound, FX, modulation and tempo alone.
     */
    fun recomposePatterns(current: VariantState, request: RecombineRequest, stayRelated: Boolean = request.stayRelated, activePatternSlot: Int = 1): RecombineResult {
        return recombine(current, request.copy(domain = RecombineDomain.Pattern), stayRelated, activePatternSlot)
    }

    /**
     * The returned ids are compared with Lane.id. A lane whose id is not one of these four is
     * never the target of a lane domain.
     */
    private fun laneDomainId(domain: RecombineDomain): String? = when (domain) {
        RecombineDomain.LaneA -> "A"
        RecombineDomain.LaneB -> "B"
        RecombineDomain.LaneC -> "C"
        RecombineDomain.LaneD -> "D"
        else -> null
    }

    /**
     * Varies each in-scope lane's current pattern through RelatedPatternVariation, without
     * touching sound, FX or tempo. affectedDomains is always Pattern, even when a single lane
     * domain was requested.
     */
    private fun varyRelatedPatterns(
        current: VariantState,
        domain: RecombineDomain,
        locks: RecombineLockSet,
        seed: Long,
        mutation: Float,
        drift: Float,
        activePatternSlot: Int,
    ): RecombineResult {
        val laneId = laneDomainId(domain)
        val updated = current.lanes.map { lane ->
            val inScope = laneId == null || lane.id == laneId
            // locks.patterns blocks every lane here, in addition to the lane's own lock and the
            // per-lane lock.
            if (!inScope || locks.patterns || lane.locked || locks.laneLocked(lane.id)) {
                lane
            } else {
                val previous = lane.pattern
                // The seed mixes in the lane's own seed and its id hash, so one shared seed still
                // gives each lane a distinct variation. stepsPerBeat is the step resolution
                // divided by 4, with a floor of 1: 16 gives 4, and 2 gives 1.
                val varied = RelatedPatternVariation.vary(
                    pattern = previous,
                    seed = seed xor lane.seed xor lane.id.hashCode().toLong(),
                    mutationAmount = mutation,
                    drift = drift,
                    stepsPerBeat = (current.transport.stepResolution / 4).coerceAtLeast(1),
                )
                // A pattern is written into activePatternSlot only when it differs from the
                // previous one. An unchanged pattern leaves the lane and its slots as they were.
                if (varied != previous) lane.withPatternStoredInSlot(activePatternSlot, varied) else lane
            }
        }
        // Compares whole lane lists, so changed is false when every lane was skipped or every
        // variation came back equal. The name gains " Related" only when something actually
        // changed.
        val changed = updated != current.lanes
        return RecombineResult(
            variant = current.copy(lanes = updated).withTransformMetadata(
                if (changed) "${current.metadata.variantName} Related" else current.metadata.variantName,
                seed,
                drift,
                mutation,
            ),
            affectedDomains = listOf(RecombineDomain.Pattern),
            seedUsed = seed,
            explanation = if (changed) "Evolved related pattern material" else "Related pattern material unchanged",
        )
    }

    /**
     * Rerolls every unlocked lane, then tempo, harmony, FX and modulation, each unless its own
     * lock is set. The drift argument is not used here. strongDrift drives the FX and is what gets
     * stored in the metadata.
     */
    private fun randomizeVariant(current: VariantState, request: TransformRequest, rng: SplitMix64, seed: Long, mutation: Float, drift: Float): RecombineResult {
        val affected = mutableListOf<RecombineDomain>()
        // strongDrift is uniform in 0.06..0.94; a draw of 0.5 gives 0.06 + 0.44 = 0.50.
        val strongDrift = (0.06f + rng.nextFloat() * 0.88f).clamped(0f, 1f)
        var next = current.copy(
            lanes = current.lanes.map { lane ->
                if (lane.locked || request.locks.laneLocked(lane.id)) {
                    lane
                } else {
                    affected += listOf(RecombineDomain.Pattern, RecombineDomain.Sound)
                    randomizeLane(lane, current, rng.fork(lane.id.first().code.toLong()), mutation = mutation)
                }
            },
        )

        if (!request.locks.tempo) {
            // The new tempo is uniform in 72..156 BPM, already inside the clamp range.
            next = next.copy(transport = next.transport.copy(bpm = (72f + rng.nextFloat() * 84f).clamped(40f, 240f)))
        }
        // Harmony is entered if any of key, scale or progression is unlocked. Inside, each field
        // is replaced only when its own lock is off.
        if (!request.locks.key || !request.locks.scale || !request.locks.chordProgression) {
            val harmony = next.harmony
            // The chord bank is built on the (possibly new) root.
            val root = if (!request.locks.key) NoteName.entries[rng.nextInt(NoteName.entries.size)] else harmony.root
            // The progression is kept if either the request's chordProgression lock or the
            // progression's own locked flag is set. chordBank still uses the new root in the other
            // case.
            val randomizedHarmony = harmony.copy(
                root = root,
                scaleId = if (!request.locks.scale) ScaleLibrary.all[rng.nextInt(ScaleLibrary.all.size)].id else harmony.scaleId,
                progression = if (!request.locks.chordProgression && !harmony.progression.locked) chordBank(root, rng) else harmony.progression,
            )
            // A new progression always resets currentChordIndex to 0, so the index points into the
            // new four-chord bank rather than the old one.
            next = next.copy(harmony = if (!request.locks.chordProgression && !harmony.progression.locked) randomizedHarmony.copy(currentChordIndex = 0) else randomizedHarmony)
        }
        if (!request.locks.fx) {
            // FX is recombined from a random palette using strongDrift rather than the request's
            // drift, and never in memory-only mode.
            next = next.copy(fx = recombineFx(next.fx, rng.fork(0xF00D), mutation, strongDrift, memoryOnly = false))
            affected += RecombineDomain.Fx
        }
        if (!request.locks.modulation) {
            // Modulation uses its own fork salt, 0xB10C, which differs from the FX salt 0xF00D.
            next = next.copy(modulation = randomizeModulation(next.modulation, rng.fork(0xB10C), mutation))
            affected += RecombineDomain.Modulation
        }

        val newName = variantNames[rng.nextInt(variantNames.size)]
        next = next.withTransformMetadata(newName, seed, strongDrift, mutation)
        // If every part was locked, the result reports All rather than an empty list.
        return RecombineResult(next, affected.distinct().ifEmpty { listOf(RecombineDomain.All) }, seed, "Randomized unlocked Variant")
    }

    /**
     * Swaps pattern material between unlocked lanes and draws no random numbers. The seed, drift
     * and mutation are only recorded in the metadata.
     */
    private fun recombineVariantMaterial(current: VariantState, request: TransformRequest, seed: Long, mutation: Float, drift: Float): RecombineResult {
        // With patterns locked, nothing moves, but the metadata still records this call's seed.
        if (request.locks.patterns) {
            return RecombineResult(current.withTransformMetadata(current.metadata.variantName, seed, drift, mutation), listOf(RecombineDomain.Pattern), seed, "Pattern material locked")
        }
        val unlockedLanes = current.lanes.filter { !it.locked && !request.locks.laneLocked(it.id) }
        // Rotation needs at least two lanes; with only one, the lane would be its own donor.
        if (unlockedLanes.size < 2) {
            return RecombineResult(current.withTransformMetadata(current.metadata.variantName, seed, drift, mutation), listOf(RecombineDomain.All), seed, "Recombine skipped: not enough unlocked lanes")
        }
        // Each unlocked lane takes its pattern material from the next unlocked lane.
        val rotatedDonors = unlockedLanes.drop(1) + unlockedLanes.first()
        // With unlocked lanes A, B and D (C locked), A takes B's material, B takes D's and D takes
        // A's, while C has no entry and stays as it is. Donors are read from current.lanes, so
        // each lane receives its donor's original material, not material already swapped.
        val donors = unlockedLanes.zip(rotatedDonors).associate { (lane, donor) -> lane.id to donor }
        val updated = current.lanes.map { lane ->
            val donor = donors[lane.id] ?: return@map lane
            lane.withPatternMaterialFrom(donor)
        }
        return RecombineResult(
            variant = current.copy(lanes = updated).withTransformMetadata("${current.metadata.variantName} Recombined", seed, drift, mutation),
            affectedDomains = listOf(RecombineDomain.Pattern),
            seedUsed = seed,
            explanation = "Recombined lane pattern material",
        )
    }

    /**
     * Nudges the current FX values around where they are, and leaves lanes and modulation
     * unchanged. The reported domain is Fx even when the FX lock left everything as it was.
     */
    private fun mutateVariantFxAndMod(current: VariantState, request: TransformRequest, rng: SplitMix64, seed: Long, mutation: Float, drift: Float): RecombineResult {
        var next = current
        val affected = mutableListOf<RecombineDomain>()
        if (!request.locks.fx) {
            next = next.copy(fx = mutateFx(next.fx, rng.fork(0xFEED), mutation, drift))
            affected += RecombineDomain.Fx
        }
        return RecombineResult(next.withTransformMetadata("${current.metadata.variantName} Mutated", seed, drift, mutation), affected.ifEmpty { listOf(RecombineDomain.Fx) }, seed, "Mutated FX")
    }

    /**
     * Swaps in a random sound recipe on each unlocked lane while keeping its pattern and
     * performance settings. locks.sounds skips every lane and only rewrites the metadata.
     */
    private fun randomizeEngineMaterial(current: VariantState, request: TransformRequest, rng: SplitMix64, seed: Long, mutation: Float, drift: Float): RecombineResult {
        if (request.locks.sounds) {
            return RecombineResult(current.withTransformMetadata(current.metadata.variantName, seed, drift, mutation), listOf(RecombineDomain.Sound), seed, "Sound engines locked")
        }
        val lanes = current.lanes.map { lane ->
            if (lane.locked || request.locks.laneLocked(lane.id)) {
                lane
            } else {
                randomizeEngineIdentity(lane, rng.fork(lane.id.first().code.toLong()), mutation, drift)
            }
        }
        return RecombineResult(
            current.copy(lanes = lanes).withTransformMetadata("${current.metadata.variantName} Engines", seed, drift, mutation),
            listOf(RecombineDomain.Sound),
            seed,
            "Randomized unlocked engines",
        )
    }

    /**
     * Draws one newDrift in 0.06..0.94. That value is shared by every unlocked lane's humanization
     * and by the swing, and it is stored as the metadata drift.
     */
    private fun randomizeDriftMaterial(current: VariantState, request: TransformRequest, rng: SplitMix64, seed: Long, mutation: Float): RecombineResult {
        if (request.locks.patterns) {
            // When patterns are locked, the stored drift is kept as it was, because newDrift is
            // never drawn.
            return RecombineResult(current.withTransformMetadata(current.metadata.variantName, seed, current.metadata.drift, mutation), listOf(RecombineDomain.Pattern), seed, "Drift locked")
        }
        val newDrift = (0.06f + rng.nextFloat() * 0.88f).clamped(0f, 1f)
        val lanes = current.lanes.map { lane ->
            if (lane.locked || request.locks.laneLocked(lane.id)) {
                lane
            } else {
                randomizeLaneDrift(lane, rng.fork(lane.id.first().code.toLong()), newDrift)
            }
        }
        // Swing stays unchanged under a tempo lock. Otherwise it is at most 0.34·newDrift; for
        // example, newDrift 0.5 caps it at 0.17, well under the 0.65 clamp.
        return RecombineResult(
            current.copy(
                transport = current.transport.copy(swing = if (request.locks.tempo) current.transport.swing else (rng.nextFloat() * 0.34f * newDrift).clamped(0f, 0.65f)),
                lanes = lanes,
            ).withTransformMetadata("${current.metadata.variantName} Drift", seed, newDrift, mutation),
            listOf(RecombineDomain.Pattern),
            seed,
            "Randomized drift and humanization",
        )
    }

    /**
     * Lane domains, whose names start with "Lane", affect both pattern and sound, as All does.
     * Pattern and Sound affect only one each. The pattern edits run before the sound edits, and
     * each is skipped under its own lock.
     */
    private fun recombineLane(lane: Lane, variant: VariantState, rng: SplitMix64, domain: RecombineDomain, locks: RecombineLockSet, mutation: Float, drift: Float): Lane {
        var next = lane
        val affectsPattern = domain == RecombineDomain.All || domain == RecombineDomain.Pattern || domain.name.startsWith("Lane")
        val affectsSound = domain == RecombineDomain.All || domain == RecombineDomain.Sound || domain.name.startsWith("Lane")
        if (affectsPattern && !locks.patterns) {
            // childSeed becomes both the lane's new seed and the seed for its regenerated pattern.
            val childSeed = lane.seed xor rng.nextLong()
            // Subtracting 0.45 rather than 0.5 biases density upward: at drift 1 it moves between
            // -0.225 and +0.275.
            next = next.copy(
                density = (next.density + (rng.nextFloat() - 0.45f) * 0.5f * drift).clamped(0f, 1f),
                mutation = (next.mutation + 0.22f * mutation + (rng.nextFloat() - 0.5f) * 0.20f).clamped(0f, 1f),
                probability = (next.probability + (rng.nextFloat() - 0.5f) * 0.18f).clamped(0.1f, 1f),
                direction = DirectionMode.entries[rng.nextInt(DirectionMode.entries.size)],
                seed = childSeed,
            )
            // The pattern is regenerated after the new density, probability, direction and seed
            // are set, so the generator sees them.
            next = next.copy(pattern = PatternGenerator.generateVaried(next, variant.harmony, childSeed))
        }
        if (affectsSound && !locks.sounds) {
            // A new sound recipe must not replace the lane's pattern material.
            val preservedPattern = next.pattern
            val preservedSlots = next.patternSlots
            val preservedLength = next.patternLength
            // The recipe is drawn from the same rng as the pattern edits. Sound results therefore
            // depend on whether the pattern block ran first.
            val recipe = SoundRecipeLibrary.randomFor(next.role, rng)
            next = recipe.applyTo(next)
            // Timbre moves by up to ±(0.08 + 0.08·mutation) around the recipe's value, for example
            // ±0.16 at mutation 1.
            val timbre = (next.timbre + (rng.nextFloat() - 0.5f) * (0.16f + 0.16f * mutation)).clamped(0f, 1f)
            next = next.copy(
                fxSend = (next.fxSend + (rng.nextFloat() - 0.5f) * 0.14f * drift).clamped(0f, 0.90f),
                filterCutoff = (next.filterCutoff + (rng.nextFloat() - 0.5f) * 0.18f * drift).clamped(0f, 1f),
                timbre = timbre,
                pattern = preservedPattern,
                patternSlots = preservedSlots,
                patternLength = preservedLength,
            )
        }
        return next.sanitized()
    }

    /**
     * Fully rerolls a lane. It applies a new sound recipe, then draws fresh performance and
     * envelope values around the recipe's, then builds a new pattern from a new child seed.
     */
    private fun randomizeLane(lane: Lane, variant: VariantState, rng: SplitMix64, mutation: Float): Lane {
        val childSeed = lane.seed xor rng.nextLong()
        val recipe = SoundRecipeLibrary.randomFor(lane.role, rng)
        val base = recipe.applyTo(lane)
        // velocityMin falls in 52..87 and velocityMax in 92..126, so the minimum always stays
        // below the maximum. Envelope times scale the recipe's values; attack, for example, is
        // multiplied by 0.65..1.55.
        val next = base.copy(
            density = (0.18f + rng.nextFloat() * 0.72f).clamped(0f, 1f),
            mutation = (0.08f + rng.nextFloat() * (0.62f + 0.22f * mutation)).clamped(0f, 1f),
            probability = (0.55f + rng.nextFloat() * 0.44f).clamped(0f, 1f),
            velocityMin = 52 + rng.nextInt(36),
            velocityMax = 92 + rng.nextInt(35),
            gateLength = (0.18f + rng.nextFloat() * 0.72f).clamped(0.05f, 1f),
            ratchetProbability = (rng.nextFloat() * 0.42f).clamped(0f, 1f),
            swingAmount = (rng.nextFloat() * 0.28f).clamped(0f, 0.65f),
            direction = DirectionMode.entries[rng.nextInt(DirectionMode.entries.size)],
            attack = (base.attack * (0.65f + rng.nextFloat() * 0.90f)).clamped(0.001f, 2f),
            decay = (base.decay * (0.70f + rng.nextFloat() * 0.80f)).clamped(0.001f, 4f),
            sustain = (base.sustain + (rng.nextFloat() - 0.5f) * 0.20f).clamped(0f, 1f),
            release = (base.release * (0.70f + rng.nextFloat() * 0.90f)).clamped(0.005f, 8f),
            filterCutoff = (base.filterCutoff + (rng.nextFloat() - 0.5f) * 0.28f).clamped(0f, 1f),
            timbre = (base.timbre + (rng.nextFloat() - 0.5f) * 0.32f).clamped(0f, 1f),
            fxSend = (base.fxSend + (rng.nextFloat() - 0.5f) * 0.24f).clamped(0f, 0.90f),
            seed = childSeed,
        ).sanitized()
        // The pattern is generated from the already sanitized lane, so it follows the clamped
        // settings. The lane is sanitized again once the pattern is attached.
        val pattern = PatternGenerator.generateVaried(next, variant.harmony, childSeed)
        return next.copy(pattern = pattern).sanitized()
    }

    /**
     * Applies a random recipe, then copies back the lane's performance fields, patterns, seed and
     * fxSend. What changes is the waveform, the envelope, the filter and the timbre. Attack is
     * scaled by 0.55..1.65, and the filter and timbre spreads grow with drift and mutation
     * respectively.
     */
    private fun randomizeEngineIdentity(lane: Lane, rng: SplitMix64, mutation: Float, drift: Float): Lane {
        val recipe = SoundRecipeLibrary.randomFor(lane.role, rng)
        val next = recipe.applyTo(lane)
        // Only the sound engine changes; performance and pattern settings stay the lane's own.
        return next.copy(
            fxSend = lane.fxSend,
            density = lane.density,
            mutation = lane.mutation,
            probability = lane.probability,
            velocityMin = lane.velocityMin,
            velocityMax = lane.velocityMax,
            gateLength = lane.gateLength,
            ratchetProbability = lane.ratchetProbability,
            swingAmount = lane.swingAmount,
            patternLength = lane.patternLength,
            direction = lane.direction,
            waveform = Waveform.entries[rng.nextInt(Waveform.entries.size)],
            attack = (next.attack * (0.55f + rng.nextFloat() * 1.10f)).clamped(0.001f, 2f),
            decay = (next.decay * (0.65f + rng.nextFloat() * 0.95f)).clamped(0.001f, 4f),
            sustain = (next.sustain + (rng.nextFloat() - 0.5f) * 0.30f).clamped(0f, 1f),
            release = (next.release * (0.65f + rng.nextFloat() * 1.10f)).clamped(0.005f, 8f),
            filterCutoff = (next.filterCutoff + (rng.nextFloat() - 0.5f) * (0.22f + drift * 0.18f)).clamped(0f, 1f),
            timbre = (next.timbre + (rng.nextFloat() - 0.5f) * (0.28f + mutation * 0.18f)).clamped(0f, 1f),
            seed = lane.seed,
            pattern = lane.pattern,
            patternSlots = lane.patternSlots,
        ).sanitized()
    }

    /**
     * Rerolls humanization only, leaving the pattern, sound and seed as they are.
     */
    private fun randomizeLaneDrift(lane: Lane, rng: SplitMix64, drift: Float): Lane {
        val velocityMin = 48 + rng.nextInt(44)
        // velocityMax is at least 20 above velocityMin and is capped at 127. For example, a
        // minimum of 91 plus 20 plus 43 gives 154, which is cut to 127.
        val velocityMax = (velocityMin + 20 + rng.nextInt(44)).coerceAtMost(127)
        // Probability starts at 0.62 and can reach 1.0, and its spread shrinks as drift grows:
        // 0.38 − 0.12·0.5 = 0.32 at drift 0.5. The ratchet and swing ceilings instead grow with
        // drift, to 0.12 + 0.48·drift and 0.08 + 0.42·drift.
        return lane.copy(
            mutation = (0.04f + rng.nextFloat() * (0.50f + 0.45f * drift)).clamped(0f, 1f),
            probability = (0.62f + rng.nextFloat() * (0.38f - drift * 0.12f).coerceAtLeast(0.12f)).clamped(0.08f, 1f),
            velocityMin = velocityMin,
            velocityMax = velocityMax,
            gateLength = (0.18f + rng.nextFloat() * 0.72f).clamped(0.05f, 1f),
            ratchetProbability = (rng.nextFloat() * (0.12f + 0.48f * drift)).clamped(0f, 1f),
            swingAmount = (rng.nextFloat() * (0.08f + 0.42f * drift)).clamped(0f, 0.65f),
        ).sanitized()
    }

    /**
     * Takes the donor's performance settings, pitch offsets, patterns and seed. Fields not listed,
     * such as the id and the sound settings, stay this lane's own.
     */
    private fun Lane.withPatternMaterialFrom(donor: Lane): Lane {
        return copy(
            density = donor.density,
            mutation = donor.mutation,
            probability = donor.probability,
            velocityMin = donor.velocityMin,
            velocityMax = donor.velocityMax,
            gateLength = donor.gateLength,
            ratchetProbability = donor.ratchetProbability,
            swingAmount = donor.swingAmount,
            patternLength = donor.patternLength,
            direction = donor.direction,
            octaveOffset = donor.octaveOffset,
            transpose = donor.transpose,
            pattern = donor.pattern,
            patternSlots = donor.patternSlots,
            seed = donor.seed,
        ).sanitized()
    }

    /**
     * Memory-only mode keeps the current delay and reverb fields and rerolls the memory mode.
     * Otherwise a random palette supplies the base and its mode. In both modes the granular,
     * freeze, memory and grit values are jittered around the base.
     */
    private fun recombineFx(fx: FxState, rng: SplitMix64, mutation: Float, drift: Float, memoryOnly: Boolean): FxState {
        // Memory-only recombination starts from the current FX instead of a random palette.
        val base = if (memoryOnly) fx else FxPaletteLibrary.random(rng)
        // Memory mode is rerolled only in memory-only mode; otherwise the palette's mode is kept.
        val memoryMode = if (memoryOnly) FxMemoryMode.entries[rng.nextInt(FxMemoryMode.entries.size)] else base.mode
        // The pitch mode is rerolled every time, in both modes.
        val pitchMode = GranularPitchMode.entries[rng.nextInt(GranularPitchMode.entries.size)]
        // In memory-only mode the delay and reverb fields draw no random number, so the later
        // fields see a different draw sequence than in palette mode. grainSizeMs ignores the base
        // and lands in 40..460 ms. freeze is always cleared.
        return base.copy(
            delayFeedback = if (memoryOnly) fx.delayFeedback else (base.delayFeedback + (rng.nextFloat() - 0.5f) * 0.28f * drift).clamped(0f, 0.82f),
            delayMix = if (memoryOnly) fx.delayMix else (base.delayMix + (rng.nextFloat() - 0.4f) * 0.18f).clamped(0f, 0.72f),
            reverbMix = if (memoryOnly) fx.reverbMix else (base.reverbMix + (rng.nextFloat() - 0.35f) * 0.22f).clamped(0f, 0.78f),
            granularMix = (base.granularMix + mutation * 0.12f + (rng.nextFloat() - 0.5f) * 0.18f).clamped(0f, 0.80f),
            grainSizeMs = (rng.nextFloat() * 420f + 40f).clamped(20f, 800f),
            grainDensity = (base.grainDensity + mutation * 0.18f + (rng.nextFloat() - 0.5f) * 0.24f).clamped(0f, 0.86f),
            reverseProbability = (base.reverseProbability + (rng.nextFloat() - 0.5f) * 0.32f).clamped(0f, 1f),
            pitchMode = pitchMode,
            freezeAmount = (base.freezeAmount + (rng.nextFloat() - 0.55f) * 0.28f * drift).clamped(0f, 0.75f),
            freeze = false,
            memoryAmount = (base.memoryAmount + 0.14f * drift + (rng.nextFloat() - 0.5f) * 0.16f).clamped(0f, 0.82f),
            memoryMutate = (base.memoryMutate + mutation * 0.12f + (rng.nextFloat() - 0.5f) * 0.18f).clamped(0f, 1f),
            memoryDrift = (base.memoryDrift + 0.16f * drift + (rng.nextFloat() - 0.5f) * 0.18f).clamped(0f, 1f),
            grit = (base.grit + 0.12f * mutation + (rng.nextFloat() - 0.5f) * 0.22f).clamped(0f, 1f),
            mode = memoryMode,
        ).sanitized()
    }

    private fun mutateFx(fx: FxState, rng: SplitMix64, mutation: Float, drift: Float): FxState {
        // amount = 0.08 + 0.14·mutation + 0.08·drift; at mutation 0.5 and drift 0.5 that is 0.19.
        // Each field then moves by up to ±0.095, and freezeAmount by up to ±0.057. Mode, pitch
        // mode and grain size are left as they are.
        val amount = (0.08f + mutation * 0.14f + drift * 0.08f).clamped(0.04f, 0.32f)
        return fx.copy(
            delayFeedback = (fx.delayFeedback + (rng.nextFloat() - 0.5f) * amount).clamped(0f, 0.82f),
            delayMix = (fx.delayMix + (rng.nextFloat() - 0.5f) * amount).clamped(0f, 0.72f),
            reverbMix = (fx.reverbMix + (rng.nextFloat() - 0.5f) * amount).clamped(0f, 0.78f),
            granularMix = (fx.granularMix + (rng.nextFloat() - 0.5f) * amount).clamped(0f, 0.80f),
            grainDensity = (fx.grainDensity + (rng.nextFloat() - 0.5f) * amount).clamped(0f, 0.86f),
            reverseProbability = (fx.reverseProbability + (rng.nextFloat() - 0.5f) * amount).clamped(0f, 1f),
            freezeAmount = (fx.freezeAmount + (rng.nextFloat() - 0.5f) * amount * 0.6f).clamped(0f, 0.75f),
            freeze = false,
            memoryAmount = (fx.memoryAmount + (rng.nextFloat() - 0.5f) * amount).clamped(0f, 0.82f),
            memoryMutate = (fx.memoryMutate + (rng.nextFloat() - 0.5f) * amount).clamped(0f, 1f),
            memoryDrift = (fx.memoryDrift + (rng.nextFloat() - 0.5f) * amount).clamped(0f, 1f),
            grit = (fx.grit + (rng.nextFloat() - 0.5f) * amount).clamped(0f, 1f),
        ).sanitized()
    }

    /**
     * Rates ignore their current values: LFO1 lands in 0.04..1.84 Hz, LFO2 in 0.02..0.84 Hz and
     * the random source in 0.08..3.28 Hz. Only the LFO1 depth scales with mutation, reaching up to
     * 1.0 at mutation 1.
     */
    private fun randomizeModulation(modulation: ModulationState, rng: SplitMix64, mutation: Float): ModulationState {
        return modulation.copy(
            lfo1RateHz = (rng.nextFloat() * 1.8f + 0.04f).clamped(0.01f, 12f),
            lfo1Depth = (0.08f + rng.nextFloat() * (0.72f + 0.20f * mutation)).clamped(0f, 1f),
            lfo2RateHz = (rng.nextFloat() * 0.82f + 0.02f).clamped(0.01f, 12f),
            lfo2Depth = (0.04f + rng.nextFloat() * 0.66f).clamped(0f, 1f),
            randomRateHz = (rng.nextFloat() * 3.20f + 0.08f).clamped(0.01f, 12f),
            randomDepth = (0.08f + rng.nextFloat() * 0.84f).clamped(0f, 1f),
        ).sanitized()
    }

    /**
     * Builds one of four four-chord templates on root. Two 28% draws first decide whether the
     * major and minor slots become seventh chords, and only then is a template picked uniformly.
     */
    internal fun chordBank(root: NoteName, rng: SplitMix64): ChordProgression {
        val major = if (rng.chance(0.28f)) ChordType.Major7 else ChordType.Major
        val minor = if (rng.chance(0.28f)) ChordType.Minor7 else ChordType.Minor
        // The intervals are semitones above root: 7, 5, 9 and 2. The sums can exceed 11 and are
        // passed to fromPitchClass as they are; root pitch class 7, for example, gives 14 for the
        // fifth.
        val fifth = NoteName.fromPitchClass(root.pitchClass + 7)
        val fourth = NoteName.fromPitchClass(root.pitchClass + 5)
        val sixth = NoteName.fromPitchClass(root.pitchClass + 9)
        val second = NoteName.fromPitchClass(root.pitchClass + 2)
        val options = listOf(
            listOf(Chord(root, minor), Chord(fourth, major), Chord(fifth, major), Chord(root, minor)),
            listOf(Chord(root, major), Chord(fifth, major), Chord(sixth, minor), Chord(fourth, major)),
            listOf(Chord(root, minor), Chord(second, ChordType.Minor), Chord(fourth, major), Chord(fifth, ChordType.Dominant7)),
            listOf(Chord(root, ChordType.Sus2), Chord(fourth, major), Chord(sixth, minor), Chord(fifth, ChordType.Sus4)),
        )
        return ChordProgression(options[rng.nextInt(options.size)])
    }

    /**
     * Common tail of every transform: it sets schema version 3 along with the name, seed, drift
     * and mutation, then sanitizes the whole variant.
     */
    private fun VariantState.withTransformMetadata(name: String, seed: Long, drift: Float, mutation: Float): VariantState {
        return copy(
            metadata = metadata.copy(
                schemaVersion = 3,
                variantName = name,
                recombineSeed = seed,
                drift = drift,
                mutation = mutation,
            ),
        ).sanitized()
    }
}
