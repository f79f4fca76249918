/*
 * Builds a fixed catalog of 96 effect presets once, when the object is first used, and hands them
 * out as a list, by name or by random pick. Twelve hand-set base palettes are each followed by
 * three derived versions from catalogMutation, and then a second block adds four versions of each
 * base from catalogExpansion, so all() holds 48 legacy entries followed by 48 expanded ones. Both
 * generators start from a base FxState and offset or scale most of its fields by amounts chosen
 * from the base's position and a variation number. They also pick a new delay time, pitch mode and
 * memory mode from small tables. Every palette, base or derived, is built through palette() and so
 * passes through FxState.sanitized(). Property initializers run in declaration order, so
 * legacyModes and originalPalettes must stay above the lists that read them.
 */
package com.evsatra.operonsplicer.presets

import com.evsatra.operonsplicer.util.SplitMix64

/**
 * Nothing here changes after initialization, and all() returns the same shared list on every call.
 */
object FxPaletteLibrary {
    /**
     * Fourteen modes in a fixed order that modeVariant and the Halo expansion index into, so
     * moving an entry changes which mode the derived presets get. ChorusOrbit and AllPassPhaser,
     * used only by expansions, are not in this list.
     */
    private val legacyModes = listOf(
        FxMemoryMode.CleanDelay,
        FxMemoryMode.DarkPadReverb,
        FxMemoryMode.DynamicHoldReverb,
        FxMemoryMode.ChanceDelay,
        FxMemoryMode.ClockDissolve,
        FxMemoryMode.ReverseReader,
        FxMemoryMode.FreezeCell,
        FxMemoryMode.RhythmSlicer,
        FxMemoryMode.XorCrusher,
        FxMemoryMode.TapeReplayer,
        FxMemoryMode.GrainCloud,
        FxMemoryMode.DriftMemory,
        FxMemoryMode.CombCathedral,
        FxMemoryMode.SpectralSmear,
    )

    /**
     * Each base palette's position in this list is the index that drives every derived value, so
     * inserting or reordering a base changes the settings and modes of the presets built after it.
     * Fields left unset keep the FxState defaults, and even positions count as expansive in
     * catalogMutation.
     */
    private val originalPalettes: List<FxPalette> = listOf(
        palette(
            name = "Clean Clock Delay",
            fx = FxState(
                delayTimeBeats = 0.5f,
                delayFeedback = 0.30f,
                delayLowCut = 0.26f,
                delayHighCut = 0.78f,
                delayMix = 0.24f,
                reverbMix = 0.16f,
                granularMix = 0.08f,
                memoryAmount = 0.14f,
                grit = 0.08f,
                mode = FxMemoryMode.CleanDelay,
            ),
        ),
        palette(
            name = "Dark Bloom Reverb",
            fx = FxState(
                delayFeedback = 0.24f,
                delayMix = 0.18f,
                reverbSize = 0.82f,
                reverbDamping = 0.58f,
                reverbDecay = 0.82f,
                reverbMix = 0.62f,
                granularMix = 0.22f,
                memoryAmount = 0.38f,
                grit = 0.14f,
                mode = FxMemoryMode.DarkPadReverb,
            ),
        ),
        palette(
            name = "Freeze Cathedral",
            fx = FxState(
                delayFeedback = 0.34f,
                delayMix = 0.22f,
                reverbSize = 0.88f,
                reverbDecay = 0.80f,
                reverbMix = 0.52f,
                granularMix = 0.46f,
                grainSizeMs = 220.0f,
                grainDensity = 0.48f,
                freezeAmount = 0.34f,
                memoryAmount = 0.54f,
                grit = 0.10f,
                mode = FxMemoryMode.FreezeCell,
            ),
        ),
        palette(
            name = "Tape Memory",
            fx = FxState(
                delayTimeBeats = 0.75f,
                delayFeedback = 0.42f,
                delayMix = 0.36f,
                reverbMix = 0.28f,
                granularMix = 0.22f,
                memoryAmount = 0.62f,
                memoryFade = 0.50f,
                memoryMutate = 0.48f,
                memoryDrift = 0.76f,
                grit = 0.30f,
                mode = FxMemoryMode.TapeReplayer,
            ),
        ),
        palette(
            name = "Reverse Dust",
            fx = FxState(
                delayFeedback = 0.46f,
                delayMix = 0.40f,
                reverbMix = 0.34f,
                granularMix = 0.44f,
                grainSizeMs = 180.0f,
                grainDensity = 0.52f,
                reverseProbability = 0.62f,
                memoryAmount = 0.44f,
                grit = 0.22f,
                mode = FxMemoryMode.ReverseReader,
            ),
        ),
        palette(
            name = "Clock Dissolve",
            fx = FxState(
                delayFeedback = 0.56f,
                delayMix = 0.42f,
                reverbMix = 0.24f,
                granularMix = 0.42f,
                grainDensity = 0.72f,
                reverseProbability = 0.38f,
                memoryAmount = 0.34f,
                memoryMutate = 0.66f,
                grit = 0.42f,
                mode = FxMemoryMode.ClockDissolve,
            ),
        ),
        palette(
            name = "Comb Glass",
            fx = FxState(
                delayTimeBeats = 0.375f,
                delayFeedback = 0.38f,
                delayMix = 0.32f,
                reverbSize = 0.70f,
                reverbDecay = 0.68f,
                reverbMix = 0.44f,
                granularMix = 0.22f,
                memoryAmount = 0.52f,
                memoryDrift = 0.42f,
                grit = 0.16f,
                mode = FxMemoryMode.CombCathedral,
            ),
        ),
        palette(
            name = "Spectral Smear",
            fx = FxState(
                delayFeedback = 0.28f,
                delayMix = 0.26f,
                reverbSize = 0.78f,
                reverbDecay = 0.76f,
                reverbMix = 0.50f,
                granularMix = 0.40f,
                grainSizeMs = 260.0f,
                grainDensity = 0.44f,
                memoryAmount = 0.64f,
                memoryDrift = 0.58f,
                grit = 0.12f,
                mode = FxMemoryMode.SpectralSmear,
            ),
        ),
        palette(
            name = "Grain Swarm",
            fx = FxState(
                delayFeedback = 0.34f,
                delayMix = 0.28f,
                reverbMix = 0.36f,
                granularMix = 0.56f,
                grainSizeMs = 96.0f,
                grainDensity = 0.78f,
                grainJitter = 0.64f,
                grainSpread = 0.86f,
                reverseProbability = 0.28f,
                memoryAmount = 0.36f,
                grit = 0.18f,
                mode = FxMemoryMode.GrainCloud,
            ),
        ),
        palette(
            name = "Industrial Crush",
            fx = FxState(
                delayFeedback = 0.52f,
                delayMix = 0.34f,
                reverbMix = 0.24f,
                granularMix = 0.34f,
                grainDensity = 0.64f,
                reverseProbability = 0.34f,
                memoryAmount = 0.44f,
                memoryMutate = 0.76f,
                grit = 0.64f,
                mode = FxMemoryMode.XorCrusher,
            ),
        ),
        palette(
            name = "Lo-Fi Room",
            fx = FxState(
                delayFeedback = 0.30f,
                delayMix = 0.22f,
                reverbPreDelayMs = 18.0f,
                reverbSize = 0.42f,
                reverbDamping = 0.66f,
                reverbDecay = 0.36f,
                reverbMix = 0.24f,
                granularMix = 0.18f,
                memoryAmount = 0.40f,
                memoryFade = 0.58f,
                memoryDrift = 0.66f,
                grit = 0.28f,
                mode = FxMemoryMode.DriftMemory,
            ),
        ),
        palette(
            name = "Shimmer Drift",
            fx = FxState(
                delayTimeBeats = 1.5f,
                delayFeedback = 0.36f,
                delayMix = 0.30f,
                reverbSize = 0.90f,
                reverbDiffusion = 0.82f,
                reverbDecay = 0.84f,
                reverbMix = 0.58f,
                granularMix = 0.30f,
                grainSpread = 0.78f,
                memoryAmount = 0.58f,
                memoryDrift = 0.70f,
                grit = 0.10f,
                mode = FxMemoryMode.DynamicHoldReverb,
            ),
        ),
    )

    /**
     * Gives four entries per base: the base itself, then its Mutation, Bloom and Rupture versions,
     * so base i sits at 4i and its variants at 4i+1 to 4i+3.
     */
    private val legacyPalettes: List<FxPalette> = originalPalettes.flatMapIndexed { index, original ->
        listOf(
            original,
            catalogMutation(original, index, 1),
            catalogMutation(original, index, 2),
            catalogMutation(original, index, 3),
        )
    }

    /**
     * Adds the Orbit, Phase, Halo and Flux versions of each base as variations 0 to 3, without
     * repeating the base itself, so base i's expansions land at 48 + 4i to 48 + 4i + 3 in the
     * combined list.
     */
    private val expandedPalettes: List<FxPalette> = originalPalettes.flatMapIndexed { index, original ->
        listOf(
            catalogExpansion(original, index, 0),
            catalogExpansion(original, index, 1),
            catalogExpansion(original, index, 2),
            catalogExpansion(original, index, 3),
        )
    }

    private val palettes: List<FxPalette> = legacyPalettes + expandedPalettes

    fun all(): List<FxPalette> = palettes

    /**
     * Matches the whole palette name exactly, including suffixes such as "Tape Memory Bloom".
     * first throws NoSuchElementException when no name matches, and if two names were equal the
     * earlier entry would win.
     */
    fun named(name: String): FxState = palettes.first { it.name == name }.fx

    /**
     * Gives every catalog entry the same weight. An index outside 0 until 96 from nextInt would
     * throw IndexOutOfBoundsException.
     */
    fun random(rng: SplitMix64): FxState = palettes[rng.nextInt(palettes.size)].fx

    /**
     * Derives one variant of base for variation 1, 2 or 3, and any other value takes the Rupture
     * branches. Most fields add a delta picked by variation and by whether the base index is even,
     * a few are scaled or replaced outright, and no range is enforced here because palette()
     * sanitizes the result. Example: Clean Clock Delay (index 0, even, feedback written as 0.30)
     * gets feedback 0.44 for variation 1 and 0.52 for variation 3.
     */
    private fun catalogMutation(base: FxPalette, index: Int, variation: Int): FxPalette {
        // Even base positions take the first value of each pair and odd ones the second, so
        // neighbouring bases move in opposite directions. Dark Bloom Reverb at index 1 is
        // therefore contracted.
        val expansive = index % 2 == 0
        val variationName = when (variation) {
            1 -> "Mutation"
            2 -> "Bloom"
            else -> "Rupture"
        }
        val nextMode = modeVariant(base.fx.mode, index, variation)
        return palette(
            name = "${base.name} $variationName",
            fx = base.fx.copy(
                delayTimeBeats = delayTimeVariant(index, variation),
                delayFeedback = base.fx.delayFeedback + delta(expansive, variation, 0.14f, -0.10f, -0.16f, 0.22f),
                delayLowCut = base.fx.delayLowCut + delta(expansive, variation, 0.12f, -0.08f, -0.12f, 0.18f),
                delayHighCut = base.fx.delayHighCut + delta(expansive, variation, -0.16f, 0.10f, 0.18f, -0.24f),
                delayMix = base.fx.delayMix + delta(expansive, variation, 0.14f, -0.08f, -0.12f, 0.22f),
                reverbPreDelayMs = base.fx.reverbPreDelayMs + when (variation) {
                    // Uses a fixed millisecond offset instead of a delta() pair. For Lo-Fi Room
                    // (index 10, pre-delay 18) the Rupture gets 18 + 46 = 64 ms.
                    1 -> if (expansive) 20.0f else -12.0f
                    2 -> if (expansive) -18.0f else 34.0f
                    else -> if (expansive) 46.0f else -20.0f
                },
                reverbSize = base.fx.reverbSize + delta(expansive, variation, 0.14f, -0.12f, -0.16f, 0.22f),
                reverbDamping = base.fx.reverbDamping + delta(expansive, variation, -0.12f, 0.14f, 0.20f, -0.18f),
                reverbDiffusion = base.fx.reverbDiffusion + delta(expansive, variation, 0.12f, -0.10f, -0.12f, 0.20f),
                reverbDecay = base.fx.reverbDecay + delta(expansive, variation, 0.14f, -0.10f, -0.18f, 0.24f),
                reverbMix = base.fx.reverbMix + delta(expansive, variation, 0.12f, -0.08f, -0.14f, 0.22f),
                granularMix = base.fx.granularMix + delta(expansive, variation, 0.16f, -0.06f, -0.10f, 0.28f),
                grainSizeMs = base.fx.grainSizeMs * when (variation) {
                    // Multiplies grain size, so the change scales with the base. Grain Swarm
                    // (index 8, 96 ms) becomes 62.4 ms as Mutation and about 32.6 ms as Rupture.
                    1 -> if (expansive) 0.65f else 1.65f
                    2 -> if (expansive) 2.20f else 0.48f
                    else -> if (expansive) 0.34f else 2.80f
                },
                grainDensity = base.fx.grainDensity + delta(expansive, variation, 0.18f, -0.10f, -0.20f, 0.30f),
                grainPosition = when (variation) {
                    // Replaces the base grain position outright instead of adjusting it.
                    1 -> if (expansive) 0.68f else 0.32f
                    2 -> if (expansive) 0.18f else 0.82f
                    else -> if (expansive) 0.88f else 0.12f
                },
                grainJitter = base.fx.grainJitter + delta(expansive, variation, 0.20f, -0.08f, -0.14f, 0.32f),
                grainSpread = base.fx.grainSpread + delta(expansive, variation, 0.14f, -0.12f, -0.18f, 0.26f),
                reverseProbability = base.fx.reverseProbability + delta(expansive, variation, 0.16f, -0.08f, -0.18f, 0.30f),
                pitchMode = pitchVariant(index, variation),
                freezeAmount = base.fx.freezeAmount + when (variation) {
                    // Freeze is only ever raised here, and the Rupture adds 0.36 whatever the
                    // parity.
                    1 -> if (expansive) 0.20f else 0.08f
                    2 -> if (expansive) 0.04f else 0.28f
                    else -> 0.36f
                },
                memoryAmount = base.fx.memoryAmount + delta(expansive, variation, 0.18f, -0.08f, -0.14f, 0.28f),
                memoryFade = base.fx.memoryFade + delta(expansive, variation, -0.12f, 0.16f, 0.24f, -0.20f),
                memoryMutate = base.fx.memoryMutate + delta(expansive, variation, 0.18f, -0.10f, -0.16f, 0.30f),
                memoryDrift = base.fx.memoryDrift + delta(expansive, variation, -0.14f, 0.16f, 0.24f, -0.22f),
                memoryDecaySeconds = base.fx.memoryDecaySeconds * when (variation) {
                    // Scales decay time the same way as grain size. Within one variation, the
                    // factors for an even and an odd base point opposite ways, for example 1.35
                    // versus 0.72.
                    1 -> if (expansive) 1.35f else 0.72f
                    2 -> if (expansive) 0.52f else 1.85f
                    else -> if (expansive) 2.40f else 0.42f
                },
                grit = base.fx.grit + delta(expansive, variation, 0.16f, -0.08f, -0.12f, 0.30f),
                mode = nextMode,
            ),
        )
    }

    /**
     * Derives the expansion for variation 0 to 3, and larger values take the Flux branches. Unlike
     * catalogMutation, each field's change depends only on variation and not on parity, while
     * delay time, pre-delay, pitch mode, feedback and grain position also vary with index.
     * Pre-delay rises by 8 + 2·index + 11·variation ms, so Lo-Fi Room's Flux (index 10, 18 ms)
     * reaches 18 + 8 + 20 + 33 = 79 ms. Pitch mode steps two entries per base and one per
     * variation, wrapped by floorMod.
     */
    private fun catalogExpansion(base: FxPalette, index: Int, variation: Int): FxPalette {
        val variationName = when (variation) {
            0 -> "Orbit"
            1 -> "Phase"
            2 -> "Halo"
            else -> "Flux"
        }
        // Orbit and Phase always get the two expansion-only modes, and Flux alternates between
        // them by parity.
        val nextMode = when (variation) {
            0 -> FxMemoryMode.ChorusOrbit
            1 -> FxMemoryMode.AllPassPhaser
            // Halo steps through legacyModes five at a time. Index 0 gives 3, ChanceDelay, and
            // index 4 gives 23 mod 14 = 9, TapeReplayer. Because 5 and 14 share no factor, the
            // twelve bases get twelve different modes.
            2 -> legacyModes[floorMod(index * 5 + 3, legacyModes.size)]
            else -> if (index % 2 == 0) FxMemoryMode.ChorusOrbit else FxMemoryMode.AllPassPhaser
        }
        // index*4 + variation runs once through 0 to 47 over the 48 expansions, so each expansion
        // gets a distinct contour from 1/49 (about 0.02) up to 48/49 (about 0.98). It becomes the
        // grain position and adds at most about 0.049 to feedback.
        val contour = (index * 4 + variation + 1) / 49.0f
        return palette(
            name = "${base.name} $variationName",
            fx = base.fx.copy(
                delayTimeBeats = when (variation) {
                    // Each variation has its own small ladder that ignores the base delay: Orbit
                    // 0.25 to 0.625 beats, Phase 0.5 to 1.0, Halo 1.0 to 2.0 and Flux 0.125 to
                    // 1.0625, where index 5 gives 0.125 + 5 × 0.1875.
                    0 -> 0.25f + (index % 4) * 0.125f
                    1 -> 0.5f + (index % 3) * 0.25f
                    2 -> 1.0f + (index % 5) * 0.25f
                    else -> 0.125f + (index % 6) * 0.1875f
                },
                delayFeedback = base.fx.delayFeedback + when (variation) {
                    // Example: Tape Memory (index 3, feedback 0.42) as Halo adds 0.18 plus 15/49 ×
                    // 0.05 ≈ 0.015, giving about 0.615 before sanitizing.
                    0 -> 0.08f
                    1 -> -0.12f
                    2 -> 0.18f
                    else -> 0.04f
                } + contour * 0.05f,
                delayLowCut = base.fx.delayLowCut + when (variation) {
                    0 -> -0.08f
                    1 -> 0.16f
                    2 -> 0.08f
                    else -> -0.16f
                },
                delayHighCut = base.fx.delayHighCut + when (variation) {
                    0 -> 0.12f
                    1 -> -0.18f
                    2 -> -0.08f
                    else -> 0.18f
                },
                delayMix = base.fx.delayMix + when (variation) {
                    0 -> 0.10f
                    1 -> -0.06f
                    2 -> 0.16f
                    else -> 0.04f
                },
                reverbPreDelayMs = base.fx.reverbPreDelayMs + 8.0f + index * 2.0f + variation * 11.0f,
                reverbSize = base.fx.reverbSize + when (variation) {
                    0 -> -0.10f
                    1 -> -0.18f
                    2 -> 0.18f
                    else -> 0.06f
                },
                reverbDamping = base.fx.reverbDamping + when (variation) {
                    0 -> -0.08f
                    1 -> 0.14f
                    2 -> -0.14f
                    else -> 0.08f
                },
                reverbDiffusion = base.fx.reverbDiffusion + when (variation) {
                    0 -> 0.08f
                    1 -> -0.12f
                    2 -> 0.16f
                    else -> -0.06f
                },
                reverbDecay = base.fx.reverbDecay + when (variation) {
                    0 -> -0.08f
                    1 -> -0.14f
                    2 -> 0.16f
                    else -> 0.06f
                },
                reverbMix = base.fx.reverbMix + when (variation) {
                    0 -> -0.04f
                    1 -> -0.10f
                    2 -> 0.18f
                    else -> 0.06f
                },
                granularMix = base.fx.granularMix + when (variation) {
                    0 -> -0.08f
                    1 -> -0.14f
                    2 -> 0.20f
                    else -> 0.10f
                },
                grainSizeMs = base.fx.grainSizeMs * when (variation) {
                    // Multiplies grain size as catalogMutation does, so Freeze Cathedral's 220 ms
                    // becomes 407 ms as Halo.
                    0 -> 0.75f
                    1 -> 0.55f
                    2 -> 1.85f
                    else -> 1.20f
                },
                grainDensity = base.fx.grainDensity + when (variation) {
                    0 -> 0.08f
                    1 -> -0.12f
                    2 -> 0.18f
                    else -> 0.26f
                },
                grainPosition = contour,
                grainJitter = base.fx.grainJitter + when (variation) {
                    0 -> -0.08f
                    1 -> 0.10f
                    2 -> 0.22f
                    else -> 0.30f
                },
                grainSpread = base.fx.grainSpread + when (variation) {
                    0 -> 0.18f
                    1 -> 0.08f
                    2 -> -0.12f
                    else -> 0.24f
                },
                reverseProbability = base.fx.reverseProbability + when (variation) {
                    0 -> -0.10f
                    1 -> -0.04f
                    2 -> 0.24f
                    else -> 0.14f
                },
                pitchMode = GranularPitchMode.entries[floorMod(index * 2 + variation, GranularPitchMode.entries.size)],
                freezeAmount = base.fx.freezeAmount + when (variation) {
                    0 -> 0.04f
                    1 -> 0.08f
                    2 -> 0.30f
                    else -> 0.18f
                },
                memoryAmount = base.fx.memoryAmount + when (variation) {
                    0 -> 0.18f
                    1 -> 0.12f
                    2 -> 0.24f
                    else -> 0.30f
                },
                memoryFade = base.fx.memoryFade + when (variation) {
                    0 -> -0.12f
                    1 -> 0.10f
                    2 -> -0.18f
                    else -> 0.18f
                },
                memoryMutate = base.fx.memoryMutate + when (variation) {
                    0 -> 0.08f
                    1 -> 0.18f
                    2 -> -0.10f
                    else -> 0.28f
                },
                memoryDrift = base.fx.memoryDrift + when (variation) {
                    0 -> 0.20f
                    1 -> 0.12f
                    2 -> -0.14f
                    else -> 0.28f
                },
                memoryDecaySeconds = base.fx.memoryDecaySeconds * when (variation) {
                    0 -> 0.82f
                    1 -> 0.64f
                    2 -> 1.70f
                    else -> 1.20f
                },
                grit = base.fx.grit + when (variation) {
                    0 -> -0.06f
                    1 -> 0.08f
                    2 -> -0.10f
                    else -> 0.22f
                },
                mode = nextMode,
            ),
        )
    }

    /**
     * Chooses the memory mode for catalogMutation. Mutation keeps the base mode except at indices
     * 0 and 5, while Bloom and Rupture rotate forward through legacyModes by an offset taken from
     * the index.
     */
    private fun modeVariant(base: FxMemoryMode, index: Int, variation: Int): FxMemoryMode {
        if (variation == 1) {
            return when (index) {
                0 -> FxMemoryMode.ChanceDelay
                5 -> FxMemoryMode.RhythmSlicer
                else -> base
            }
        }
        // A mode missing from legacyModes gives -1 from indexOf and is treated as position 0,
        // CleanDelay.
        val baseIndex = legacyModes.indexOf(base).coerceAtLeast(0)
        // Bloom offsets run from 3 to 6 and Rupture offsets from 7 to 11, never 0 or 14, so both
        // always land on a mode other than a listed base mode. Example: Dark Bloom Reverb (index
        // 1, position 1) gets 1 + 4 = 5, ReverseReader, as Bloom and 1 + 8 = 9, TapeReplayer, as
        // Rupture.
        val offset = when (variation) {
            2 -> index % 4 + 3
            else -> index % 5 + 7
        }
        // Wraps past the end of the list: Spectral Smear (index 7, position 13) as Rupture gives
        // 13 + 9 = 22, and 22 mod 14 = 8, XorCrusher.
        return legacyModes[floorMod(baseIndex + offset, legacyModes.size)]
    }

    /**
     * Replaces the base delay time with a value from a four-entry table per variation, chosen by
     * index mod 4. Index 5 as Mutation gets 0.5 beats.
     */
    private fun delayTimeVariant(index: Int, variation: Int): Float {
        val table = when (variation) {
            1 -> floatArrayOf(0.25f, 0.5f, 1.0f, 1.5f)
            2 -> floatArrayOf(0.125f, 0.375f, 0.75f, 2.0f)
            else -> floatArrayOf(0.1875f, 0.625f, 1.25f, 3.0f)
        }
        return table[index % table.size]
    }

    private fun pitchVariant(index: Int, variation: Int): GranularPitchMode {
        // Plain % is enough here because index and variation are never negative. For example,
        // Mutation of index 3 starts at entry 4 before wrapping by the entry count.
        return GranularPitchMode.entries[(index + variation) % GranularPitchMode.entries.size]
    }

    // Variation 1 uses the first pair, variation 2 the second pair, later variations the second pair swapped.
    private fun delta(
        expansive: Boolean,
        variation: Int,
        expansiveA: Float,
        contractedA: Float,
        expansiveB: Float,
        contractedB: Float,
    ): Float {
        // Example: Freeze Cathedral (index 2, even) shifts delayHighCut by -0.16 as Mutation, 0.18
        // as Bloom and -0.24 as Rupture.
        return when (variation) {
            1 -> if (expansive) expansiveA else contractedA
            2 -> if (expansive) expansiveB else contractedB
            else -> if (expansive) contractedB else expansiveB
        }
    }

    /**
     * Returns a result in [0, modulus) even for negative value, for example -3 mod 14 gives 11. A
     * modulus of zero throws ArithmeticException.
     */
    private fun floorMod(value: Int, modulus: Int): Int {
        return ((value % modulus) + modulus) % modulus
    }

    /**
     * Every catalog entry is built here, so the stored FxState is the sanitized one and any
     * variant derived from a base starts from its sanitized values.
     */
    private fun palette(name: String, fx: FxState): FxPalette = FxPalette(name, fx.sanitized())
}
