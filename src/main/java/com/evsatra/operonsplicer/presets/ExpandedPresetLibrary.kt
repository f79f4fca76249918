/*
 * Turns a fixed table of 31 preset descriptions into complete VariantState objects. Each entry is
 * written through the spec and mod helpers into a private PresetSpec, and all() passes every entry
 * through build. build resolves the chord offsets against the root into a ChordProgression and
 * wraps it in a HarmonyState. It then takes the default lanes for that harmony, applies the named
 * sound recipe for each lane role, gives each lane its own seed and generates its pattern. The one
 * HarmonyState object feeds lane creation, pattern generation and the finished variant, and every
 * lane and the whole variant go through sanitized() before they are returned.
 */
package com.evsatra.operonsplicer.presets

import com.evsatra.operonsplicer.modulation.ModDestination
import com.evsatra.operonsplicer.modulation.ModMapping
import com.evsatra.operonsplicer.modulation.ModSource
import com.evsatra.operonsplicer.modulation.ModulationState
import com.evsatra.operonsplicer.music.Chord
import com.evsatra.operonsplicer.music.ChordProgression
import com.evsatra.operonsplicer.music.ChordType
import com.evsatra.operonsplicer.music.HarmonyState
import com.evsatra.operonsplicer.music.NoteName
import com.evsatra.operonsplicer.music.ScaleLibrary
import com.evsatra.operonsplicer.sequencer.LaneDefaults
import com.evsatra.operonsplicer.sequencer.LaneRole
import com.evsatra.operonsplicer.sequencer.PatternGenerator
import com.evsatra.operonsplicer.sequencer.TransportState
import com.evsatra.operonsplicer.util.SplitMix64

/**
 * Has no mutable state: its only data is the specs list, filled once when the object is first
 * initialised, and all() is the only public entry point. The spec, mod and FxPaletteLibrary.named
 * calls inside that list therefore run once, during initialisation, not on each all() call.
 */
object ExpandedPresetLibrary {
  /**
   * Each call maps every spec through build again, so pattern generation runs for every lane of
   * all 31 presets and a new list of new VariantState objects comes back each time. The list keeps
   * the order of specs, so index 0 is always "Vanta Circuit" and the last entry is "Static Organ
   * Reef".
   */
  fun all(): List<VariantState> = specs.map { build(it) }

  /**
   * Builds one preset in a fixed order: chords, then harmony, then lanes, then the variant. Lanes
   * need the finished HarmonyState both to create the defaults and to generate patterns, so
   * harmony has to exist before the lane step starts.
   */
  private fun build(spec: PresetSpec): VariantState {
    // Each progression pair is a semitone offset plus a chord type. The offset is added to the
    // root's pitch class without reduction, so the sum can pass the octave: a root with pitch
    // class 9 and offset 10 passes 19. Any folding back into an octave is left to
    // NoteName.fromPitchClass. The chords keep the order written in the spec, which need not be
    // ascending, as in "Lo-Fi Bioluminescence" (0, 9, 5, 7).
    val chords =
      spec
        .progression
        .map { (offset, type) ->
          Chord(
            root = NoteName.fromPitchClass(spec.root.pitchClass + offset),
            type = type
          )
        }
    // barsPerChord comes from the spec. None of the 31 entries below overrides the helper's
    // default, so every preset here is built with 1.
    val progression = ChordProgression(chords, spec.barsPerChord)
    // This single instance is shared. createDefaultLanes, PatternGenerator.generate for each lane
    // and the returned VariantState all receive the same object, so the lanes' patterns are
    // generated against exactly the harmony the variant stores.
    val harmony =
      HarmonyState(
        root = spec.root,
        scaleId = spec.scaleId,
        progression = progression
      )
    // The lane list and its order come from LaneDefaults. The spec only chooses a recipe name per
    // role. recipes.getValue throws NoSuchElementException for a role that is not a key, and
    // spec() only fills Bass, Hook, Harmony and Texture. Any default lane with another role would
    // therefore make build, and so all(), throw.
    val lanes =
      LaneDefaults.createDefaultLanes(harmony).map { lane ->
        val recipe =
          SoundRecipeLibrary.recipeNamed(
            role = lane.role,
            name = spec.recipes.getValue(lane.role)
          )
        // Each lane gets its own seed derived from the preset seed and its role.
        val laneSeed = spec.seed xor (lane.role.ordinal * SplitMix64.GOLDEN_GAMMA)
        // copy runs after applyTo, so laneSeed replaces whatever seed the recipe left on the lane.
        // The ordinal product is an Int times a Long, so it is computed as a Long and wraps
        // silently on overflow. The role with ordinal 0 keeps the preset seed unchanged (0xA001
        // stays 0xA001), and each other role has a multiple of GOLDEN_GAMMA mixed in. Lanes of one
        // preset thus get different seeds, while one role across presets differs only by the low
        // preset bits.
        val styled = recipe.applyTo(lane).copy(seed = laneSeed)
        // The pattern is generated from the already styled lane, so recipe settings can affect it.
        // It is then stored twice: as the active pattern and as the only entry of patternSlots.
        // sanitized() is applied per lane here, and again to the whole variant below.
        PatternGenerator.generate(styled, harmony, laneSeed).let { styled.copy(pattern = it, patternSlots = listOf(it)) }.sanitized()
      }
    // recombineSeed is the raw preset seed, not any lane seed. TransportState receives only bpm,
    // so every other transport field keeps its default. fx and modulation are passed through from
    // the spec unchanged before the final sanitized() call.
    return VariantState(
      metadata = VariantMetadata(
        variantName = spec.name,
        recombineSeed = spec.seed,
        drift = spec.drift,
        mutation = spec.mutation
      ),
      transport = TransportState(bpm = spec.bpm),
      harmony = harmony,
      lanes = lanes,
      fx = spec.fx,
      modulation = spec.modulation
    ).sanitized()
  }

  /**
   * Only barsPerChord has a default (1), so every entry must give all other arguments. The four
   * recipe names become a map keyed by the four lane roles, and those names are not checked here.
   * They are looked up only when build calls SoundRecipeLibrary.recipeNamed, so a name that does
   * not resolve surfaces at all() time, not when the list is initialised.
   */
  private fun spec(
    name: String,
    seed: Long,
    bpm: Float,
    root: NoteName,
    scaleId: String,
    progression: List<Pair<Int, ChordType>>,
    bass: String,
    hook: String,
    harmony: String,
    texture: String,
    fx: FxState,
    modulation: ModulationState,
    mutation: Float,
    drift: Float,
    barsPerChord: Int = 1
  ): PresetSpec =
    PresetSpec(
      name = name,
      seed = seed,
      bpm = bpm,
      root = root,
      scaleId = scaleId,
      progression = progression,
      barsPerChord = barsPerChord,
      recipes = mapOf(
        LaneRole.Bass to bass,
        LaneRole.Hook to hook,
        LaneRole.Harmony to harmony,
        LaneRole.Texture to texture
      ),
      fx = fx,
      modulation = modulation,
      mutation = mutation,
      drift = drift
    )

  /**
   * The arguments are positional in the order LFO1 rate, LFO1 depth, LFO2 rate, LFO2 depth, random
   * depth, so swapping two floats still compiles. "Vanta Circuit" passes mod(0.18f, 0.54f, 0.07f,
   * 0.28f, 0.72f): LFO1 at 0.18 Hz with depth 0.54, LFO2 at 0.07 Hz with depth 0.28, random depth
   * 0.72. The four mappings are identical for every preset: LFO1 to filter cutoff (0.24), LFO2 to
   * reverb mix (0.18), stepped random to lane mutation on laneId "D" only (0.22), and touch Y to
   * delay feedback (0.3).
   */
  private fun mod(
    rate1: Float,
    depth1: Float,
    rate2: Float,
    depth2: Float,
    randomDepth: Float
  ): ModulationState =
    ModulationState(
      lfo1RateHz = rate1,
      lfo1Depth = depth1,
      lfo2RateHz = rate2,
      lfo2Depth = depth2,
      randomDepth = randomDepth,
      mappings = listOf(
        ModMapping(ModSource.LFO1, ModDestination.FilterCutoff, amount = 0.24f),
        ModMapping(ModSource.LFO2, ModDestination.ReverbMix, amount = 0.18f),
        ModMapping(ModSource.RandomStepped, ModDestination.LaneMutation, amount = 0.22f, laneId = "D"),
        ModMapping(ModSource.TouchY, ModDestination.DelayFeedback, amount = 0.3f)
      )
    )

  /**
   * Holds one preset's inputs in the form build consumes. progression is a list of (semitone
   * offset from root, chord type) pairs, and recipes maps each lane role to a sound recipe name.
   * It is private, so it is only built by spec() and read by build.
   */
  private data class PresetSpec(
    val name: String,
    val seed: Long,
    val bpm: Float,
    val root: NoteName,
    val scaleId: String,
    val progression: List<Pair<Int, ChordType>>,
    val barsPerChord: Int,
    val recipes: Map<LaneRole, String>,
    val fx: FxState,
    val modulation: ModulationState,
    val mutation: Float,
    val drift: Float
  )

  /**
   * Holds 31 entries with seeds 0xA001 to 0xA01F, rising by one in list order, so no two presets
   * share a seed and a new entry needs the next unused value. Every progression here has four
   * chords. In the first 19 entries FxState is written inline with only some fields named, so the
   * rest keep FxState defaults. The last 12 take a whole FxState from FxPaletteLibrary.named, so a
   * change to a palette changes those presets too.
   */
  private val specs =
    listOf(
      spec(
        name = "Vanta Circuit",
        seed = 0xA001L,
        bpm = 138f,
        root = NoteName.F,
        scaleId = ScaleLibrary.phrygian.id,
        progression = listOf(0 to ChordType.Minor, 1 to ChordType.Major7, 7 to ChordType.Minor7, 5 to ChordType.Dominant7),
        bass = "Acid Needle Bass",
        hook = "Circuit Pluck",
        harmony = "Static Prophet Pad",
        texture = "Digital Insects",
        fx = FxState(reverbDiffusion = 0.54f, reverbSize = 0.34f, reverbDecay = 0.38f, memoryAmount = 0.60f, grit = 0.36f, delayMix = 0.48f, mode = FxMemoryMode.XorCrusher),
        modulation = mod(0.18f, 0.54f, 0.07f, 0.28f, 0.72f),
        mutation = 0.58f,
        drift = 0.44f
      ),
      spec(
        name = "Ferrofluid Choir",
        seed = 0xA002L,
        bpm = 84f,
        root = NoteName.D,
        scaleId = ScaleLibrary.dorian.id,
        progression = listOf(0 to ChordType.Minor7, 5 to ChordType.Major7, 10 to ChordType.Major7, 7 to ChordType.Minor7),
        bass = "Furnace Drone Bass",
        hook = "Cryo Bell Lead",
        harmony = "Ferrofluid Choir",
        texture = "Low Room Hum",
        fx = FxState(reverbSize = 0.18f, delayFeedback = 0.84f, reverbMix = 0.58f, reverbDecay = 0.28f, memoryDrift = 0.52f, delayMix = 0.16f, mode = FxMemoryMode.DynamicHoldReverb),
        modulation = mod(0.06f, 0.34f, 0.03f, 0.44f, 0.30f),
        mutation = 0.30f,
        drift = 0.34f
      ),
      spec(
        name = "Ghost Radio Relay",
        seed = 0xA003L,
        bpm = 104f,
        root = NoteName.A,
        scaleId = ScaleLibrary.inSen.id,
        progression = listOf(0 to ChordType.Sus2, 3 to ChordType.Major7, 7 to ChordType.Sus4, 10 to ChordType.Minor7),
        bass = "Tape Sub Wobble",
        hook = "Radio Melody Fragment",
        harmony = "VHS Chord Bed",
        texture = "Radio Static Bed",
        fx = FxState(reverbDiffusion = 0.46f, reverbSize = 0.42f, reverbMix = 0.34f, reverbDecay = 0.44f, grit = 0.58f, memoryDrift = 0.46f, delayMix = 0.26f, mode = FxMemoryMode.ReverseReader),
        modulation = mod(0.11f, 0.42f, 0.05f, 0.36f, 0.62f),
        mutation = 0.52f,
        drift = 0.52f
      ),
      spec(
        name = "Velvet Bitrot",
        seed = 0xA004L,
        bpm = 92f,
        root = NoteName.C,
        scaleId = ScaleLibrary.naturalMinor.id,
        progression = listOf(0 to ChordType.Minor7, 8 to ChordType.Major7, 3 to ChordType.Major7, 7 to ChordType.Minor7),
        bass = "Rubber FM Bass",
        hook = "Bitcrush Chime",
        harmony = "Tape Choir Minor",
        texture = "Broken Cassette Hiss",
        fx = FxState(reverbDiffusion = 0.38f, reverbSize = 0.36f, reverbMix = 0.32f, memoryDrift = 0.54f, memoryMutate = 0.72f, delayMix = 0.34f, mode = FxMemoryMode.TapeReplayer),
        modulation = mod(0.09f, 0.50f, 0.04f, 0.24f, 0.56f),
        mutation = 0.48f,
        drift = 0.38f
      ),
      spec(
        name = "Glass Parasite",
        seed = 0xA005L,
        bpm = 126f,
        root = NoteName.G,
        scaleId = ScaleLibrary.wholeTone.id,
        progression = listOf(0 to ChordType.Augmented, 2 to ChordType.Augmented, 6 to ChordType.Augmented, 8 to ChordType.Augmented),
        bass = "Glass Pluck Bass",
        hook = "Glass Marimba",
        harmony = "Glassy Seventh Pad",
        texture = "Metallic Chirps",
        fx = FxState(reverbDiffusion = 0.42f, reverbSize = 0.30f, reverbMix = 0.28f, memoryAmount = 0.48f, grit = 0.20f, delayMix = 0.18f, mode = FxMemoryMode.ChanceDelay),
        modulation = mod(0.22f, 0.36f, 0.13f, 0.18f, 0.44f),
        mutation = 0.34f,
        drift = 0.30f
      ),
      spec(
        name = "Submerged Arcade",
        seed = 0xA006L,
        bpm = 112f,
        root = NoteName.E,
        scaleId = ScaleLibrary.minorPentatonic.id,
        progression = listOf(0 to ChordType.Minor, 3 to ChordType.Major, 7 to ChordType.Minor7, 10 to ChordType.Major),
        bass = "Hollow Square Bass",
        hook = "Neon Square Riff",
        harmony = "Soft Organ Cloud",
        texture = "Rain On Neon",
        fx = FxState(reverbDiffusion = 0.36f, reverbSize = 0.28f, reverbMix = 0.36f, reverbDecay = 0.34f, granularMix = 0.82f, memoryDrift = 0.30f, delayMix = 0.22f, mode = FxMemoryMode.GrainCloud),
        modulation = mod(0.14f, 0.40f, 0.06f, 0.26f, 0.38f),
        mutation = 0.40f,
        drift = 0.36f
      ),
      spec(
        name = "Rusted Halo",
        seed = 0xA007L,
        bpm = 76f,
        root = NoteName.B,
        scaleId = ScaleLibrary.harmonicMinor.id,
        progression = listOf(0 to ChordType.Minor, 5 to ChordType.Minor, 8 to ChordType.Major7, 11 to ChordType.Diminished),
        bass = "Furnace Drone Bass",
        hook = "Formant Ghost Lead",
        harmony = "Granular Cathedral",
        texture = "Distant Factory Air",
        fx = FxState(reverbSize = 0.22f, delayFeedback = 0.88f, reverbMix = 0.64f, reverbDecay = 0.30f, memoryDrift = 0.58f, delayMix = 0.28f, mode = FxMemoryMode.DarkPadReverb),
        modulation = mod(0.04f, 0.46f, 0.02f, 0.40f, 0.42f),
        mutation = 0.44f,
        drift = 0.48f
      ),
      spec(
        name = "Tape Ritual",
        seed = 0xA008L,
        bpm = 98f,
        root = NoteName.Gs,
        scaleId = ScaleLibrary.naturalMinor.id,
        progression = listOf(0 to ChordType.Minor, 5 to ChordType.Minor7, 8 to ChordType.Major, 10 to ChordType.Major),
        bass = "Tape Sub Wobble",
        hook = "Tape Flute",
        harmony = "VHS Chord Bed",
        texture = "Tape Motor Wobble",
        fx = FxState(reverbDiffusion = 0.44f, reverbSize = 0.38f, reverbMix = 0.24f, memoryDrift = 0.64f, grainSpread = 0.48f, memoryMutate = 0.76f, delayMix = 0.30f, mode = FxMemoryMode.TapeReplayer),
        modulation = mod(0.08f, 0.58f, 0.03f, 0.26f, 0.52f),
        mutation = 0.46f,
        drift = 0.44f
      ),
      spec(
        name = "Neon Autopsy",
        seed = 0xA009L,
        bpm = 146f,
        root = NoteName.Cs,
        scaleId = ScaleLibrary.phrygian.id,
        progression = listOf(0 to ChordType.Minor, 1 to ChordType.Major, 5 to ChordType.Diminished, 7 to ChordType.Minor),
        bass = "Broken Mono Bass",
        hook = "PWM Razor Lead",
        harmony = "Static Prophet Pad",
        texture = "Clockwork Ticks",
        fx = FxState(reverbDiffusion = 0.58f, reverbSize = 0.42f, reverbDecay = 0.48f, memoryAmount = 0.74f, grit = 0.48f, delayMix = 0.62f, mode = FxMemoryMode.ClockDissolve),
        modulation = mod(0.32f, 0.62f, 0.18f, 0.34f, 0.84f),
        mutation = 0.72f,
        drift = 0.56f
      ),
      spec(
        name = "Cold Bloom",
        seed = 0xA00AL,
        bpm = 118f,
        root = NoteName.Fs,
        scaleId = ScaleLibrary.lydian.id,
        progression = listOf(0 to ChordType.Major7, 2 to ChordType.Major7, 7 to ChordType.Major, 11 to ChordType.Minor7),
        bass = "SubCellar Sine",
        hook = "Cryo Bell Lead",
        harmony = "Frozen Saw Swell",
        texture = "Reverse Grain Cloud",
        fx = FxState(reverbSize = 0.24f, delayFeedback = 0.70f, reverbMix = 0.42f, reverbDecay = 0.52f, freezeAmount = 0.20f, memoryDrift = 0.44f, delayMix = 0.10f, mode = FxMemoryMode.FreezeCell),
        modulation = mod(0.07f, 0.52f, 0.05f, 0.32f, 0.48f),
        mutation = 0.36f,
        drift = 0.50f
      ),
      spec(
        name = "Static Cathedral",
        seed = 0xA00BL,
        bpm = 68f,
        root = NoteName.A,
        scaleId = ScaleLibrary.dorian.id,
        progression = listOf(0 to ChordType.Minor7, 3 to ChordType.Major7, 5 to ChordType.Major7, 10 to ChordType.Major7),
        bass = "Furnace Drone Bass",
        hook = "Granular Whistle",
        harmony = "Granular Cathedral",
        texture = "Vinyl Dust",
        fx = FxState(reverbSize = 0.18f, delayFeedback = 0.90f, reverbMix = 0.70f, reverbDecay = 0.44f, memoryDrift = 0.66f, delayMix = 0.18f, mode = FxMemoryMode.DynamicHoldReverb),
        modulation = mod(0.03f, 0.58f, 0.02f, 0.46f, 0.34f),
        mutation = 0.42f,
        drift = 0.58f
      ),
      spec(
        name = "Noir Signal",
        seed = 0xA00CL,
        bpm = 88f,
        root = NoteName.Ds,
        scaleId = ScaleLibrary.minorPentatonic.id,
        progression = listOf(0 to ChordType.Minor, 3 to ChordType.Major, 5 to ChordType.Minor7, 10 to ChordType.Major),
        bass = "Clicked Pluck Bass",
        hook = "Tape Flute",
        harmony = "Hollow Bell Chords",
        texture = "Radio Static Bed",
        fx = FxState(reverbDiffusion = 0.32f, reverbSize = 0.24f, reverbMix = 0.20f, reverbDecay = 0.18f, memoryDrift = 0.22f, delayMix = 0.12f, mode = FxMemoryMode.CleanDelay),
        modulation = mod(0.10f, 0.24f, 0.04f, 0.16f, 0.28f),
        mutation = 0.22f,
        drift = 0.22f
      ),
      spec(
        name = "Dorian Engine Room",
        seed = 0xA00DL,
        bpm = 124f,
        root = NoteName.E,
        scaleId = ScaleLibrary.dorian.id,
        progression = listOf(0 to ChordType.Minor7, 5 to ChordType.Major7, 7 to ChordType.Minor7, 10 to ChordType.Major),
        bass = "Pulse Organ Bass",
        hook = "Circuit Pluck",
        harmony = "Warm Dorian Pad",
        texture = "Clockwork Ticks",
        fx = FxState(reverbDiffusion = 0.38f, reverbSize = 0.32f, reverbMix = 0.26f, memoryAmount = 0.42f, memoryDrift = 0.28f, delayMix = 0.24f, mode = FxMemoryMode.RhythmSlicer),
        modulation = mod(0.16f, 0.38f, 0.08f, 0.20f, 0.50f),
        mutation = 0.42f,
        drift = 0.32f
      ),
      spec(
        name = "Mirror Wound",
        seed = 0xA00EL,
        bpm = 132f,
        root = NoteName.As,
        scaleId = ScaleLibrary.chromatic.id,
        progression = listOf(0 to ChordType.Minor7, 6 to ChordType.Diminished, 1 to ChordType.Major7, 8 to ChordType.Augmented),
        bass = "Rubber FM Bass",
        hook = "FM Firefly",
        harmony = "Glassy Seventh Pad",
        texture = "Digital Insects",
        fx = FxState(reverbDiffusion = 0.52f, reverbSize = 0.40f, reverbMix = 0.30f, reverbDecay = 0.42f, grit = 0.62f, delayMix = 0.40f, mode = FxMemoryMode.ReverseReader),
        modulation = mod(0.26f, 0.52f, 0.10f, 0.34f, 0.70f),
        mutation = 0.60f,
        drift = 0.52f
      ),
      spec(
        name = "Lo-Fi Bioluminescence",
        seed = 0xA00FL,
        bpm = 100f,
        root = NoteName.C,
        scaleId = ScaleLibrary.major.id,
        progression = listOf(0 to ChordType.Major7, 9 to ChordType.Minor7, 5 to ChordType.Major7, 7 to ChordType.Dominant7),
        bass = "Dust 808",
        hook = "Detuned Toy Lead",
        harmony = "Juno Dust Stack",
        texture = "Granular Sand",
        fx = FxState(reverbDiffusion = 0.34f, reverbSize = 0.30f, reverbMix = 0.34f, reverbDecay = 0.24f, memoryDrift = 0.40f, delayMix = 0.20f, mode = FxMemoryMode.TapeReplayer),
        modulation = mod(0.09f, 0.36f, 0.04f, 0.22f, 0.46f),
        mutation = 0.34f,
        drift = 0.30f
      ),
      spec(
        name = "Clockwork Mycelium",
        seed = 0xA010L,
        bpm = 152f,
        root = NoteName.G,
        scaleId = ScaleLibrary.inSen.id,
        progression = listOf(0 to ChordType.Sus2, 5 to ChordType.Minor7, 7 to ChordType.Sus4, 10 to ChordType.Major7),
        bass = "Clicked Pluck Bass",
        hook = "Circuit Pluck",
        harmony = "Resin String Pad",
        texture = "Clockwork Ticks",
        fx = FxState(reverbDiffusion = 0.46f, reverbSize = 0.36f, reverbMix = 0.22f, reverbDecay = 0.34f, memoryAmount = 0.68f, grit = 0.32f, delayMix = 0.36f, mode = FxMemoryMode.ClockDissolve),
        modulation = mod(0.38f, 0.48f, 0.17f, 0.24f, 0.76f),
        mutation = 0.56f,
        drift = 0.44f
      ),
      spec(
        name = "String Organism",
        seed = 0xA011L,
        bpm = 116f,
        root = NoteName.A,
        scaleId = ScaleLibrary.dorian.id,
        progression = listOf(0 to ChordType.Minor7, 5 to ChordType.Major7, 7 to ChordType.Minor7, 10 to ChordType.Major),
        bass = "Karplus Rootbox",
        hook = "Resonant Bell Map",
        harmony = "Formant Amber Pad",
        texture = "Plucked Dust Rain",
        fx = FxState(reverbDiffusion = 0.36f, reverbSize = 0.30f, delayFeedback = 0.68f, reverbMix = 0.44f, reverbDecay = 0.24f, memoryDrift = 0.56f, memoryMutate = 0.42f, delayMix = 0.18f, mode = FxMemoryMode.CombCathedral),
        modulation = mod(0.12f, 0.44f, 0.05f, 0.28f, 0.46f),
        mutation = 0.38f,
        drift = 0.40f
      ),
      spec(
        name = "Folded Glass Engine",
        seed = 0xA012L,
        bpm = 136f,
        root = NoteName.C,
        scaleId = ScaleLibrary.lydian.id,
        progression = listOf(0 to ChordType.Major7, 2 to ChordType.Major7, 6 to ChordType.Minor7, 7 to ChordType.Major),
        bass = "Phasefold Subline",
        hook = "Phasefold Fire",
        harmony = "Bell Organ Veil",
        texture = "Digital Insects",
        fx = FxState(reverbDiffusion = 0.50f, reverbSize = 0.38f, reverbMix = 0.22f, reverbDecay = 0.32f, memoryDrift = 0.44f, grit = 0.72f, delayMix = 0.58f, mode = FxMemoryMode.XorCrusher),
        modulation = mod(0.24f, 0.52f, 0.10f, 0.34f, 0.66f),
        mutation = 0.62f,
        drift = 0.46f
      ),
      spec(
        name = "Spectral Fern",
        seed = 0xA013L,
        bpm = 90f,
        root = NoteName.F,
        scaleId = ScaleLibrary.minorPentatonic.id,
        progression = listOf(0 to ChordType.Minor, 3 to ChordType.Major, 5 to ChordType.Minor7, 10 to ChordType.Major),
        bass = "Rubber FM Bass",
        hook = "Resonant Bell Map",
        harmony = "Formant Amber Pad",
        texture = "Formant Mist Texture",
        fx = FxState(reverbDiffusion = 0.28f, reverbSize = 0.26f, delayFeedback = 0.76f, reverbMix = 0.50f, reverbDecay = 0.38f, memoryDrift = 0.62f, memoryMutate = 0.58f, delayMix = 0.14f, mode = FxMemoryMode.SpectralSmear),
        modulation = mod(0.07f, 0.62f, 0.04f, 0.42f, 0.54f),
        mutation = 0.40f,
        drift = 0.62f
      ),

      // These take their fx from the named palettes.
      spec(
        name = "Velvet Reactor Garden",
        seed = 0xA014L,
        bpm = 122f,
        root = NoteName.E,
        scaleId = ScaleLibrary.dorian.id,
        progression = listOf(0 to ChordType.Minor7, 5 to ChordType.Major7, 7 to ChordType.Minor7, 10 to ChordType.Major),
        bass = "Velvet Sub Organ",
        hook = "Lunar Toy Bell",
        harmony = "Amber String Machine",
        texture = "Needle Rain Bed",
        fx = FxPaletteLibrary.named("Shimmer Drift"),
        modulation = mod(0.10f, 0.48f, 0.04f, 0.34f, 0.52f),
        mutation = 0.38f,
        drift = 0.46f
      ),
      spec(
        name = "Lunar Glass Arcade",
        seed = 0xA015L,
        bpm = 134f,
        root = NoteName.Fs,
        scaleId = ScaleLibrary.lydian.id,
        progression = listOf(0 to ChordType.Major7, 2 to ChordType.Major7, 6 to ChordType.Minor7, 9 to ChordType.Minor7),
        bass = "Glass Knock Low",
        hook = "Circuit Music Box",
        harmony = "Resonant Hymnal",
        texture = "Insect Relay",
        fx = FxPaletteLibrary.named("Comb Glass"),
        modulation = mod(0.18f, 0.42f, 0.08f, 0.24f, 0.66f),
        mutation = 0.50f,
        drift = 0.36f
      ),
      spec(
        name = "Magnetic Cathedral",
        seed = 0xA016L,
        bpm = 78f,
        root = NoteName.D,
        scaleId = ScaleLibrary.harmonicMinor.id,
        progression = listOf(0 to ChordType.Minor, 5 to ChordType.Minor7, 8 to ChordType.Major7, 11 to ChordType.Diminished),
        bass = "Pressure Valve Sub",
        hook = "Formant Reed",
        harmony = "Vowel Cathedral",
        texture = "Magnetic Dust Loop",
        fx = FxPaletteLibrary.named("Dark Bloom Reverb"),
        modulation = mod(0.05f, 0.60f, 0.02f, 0.48f, 0.42f),
        mutation = 0.36f,
        drift = 0.60f
      ),
      spec(
        name = "Needle Rain Ceremony",
        seed = 0xA017L,
        bpm = 148f,
        root = NoteName.Cs,
        scaleId = ScaleLibrary.phrygian.id,
        progression = listOf(0 to ChordType.Minor, 1 to ChordType.Major, 5 to ChordType.Diminished, 7 to ChordType.Minor),
        bass = "Machine Room Pulse",
        hook = "Ping Glass Arp",
        harmony = "Phase Veil Pad",
        texture = "Needle Rain Bed",
        fx = FxPaletteLibrary.named("Clock Dissolve"),
        modulation = mod(0.30f, 0.62f, 0.16f, 0.36f, 0.82f),
        mutation = 0.72f,
        drift = 0.56f
      ),
      spec(
        name = "Substation Hymnal",
        seed = 0xA018L,
        bpm = 66f,
        root = NoteName.A,
        scaleId = ScaleLibrary.dorian.id,
        progression = listOf(0 to ChordType.Minor7, 3 to ChordType.Major7, 5 to ChordType.Major7, 10 to ChordType.Major7),
        bass = "Pressure Valve Sub",
        hook = "Cassette Lead Ghost",
        harmony = "Frozen Choir Stack",
        texture = "Substation Hum",
        fx = FxPaletteLibrary.named("Freeze Cathedral"),
        modulation = mod(0.03f, 0.54f, 0.02f, 0.52f, 0.36f),
        mutation = 0.30f,
        drift = 0.68f
      ),
      spec(
        name = "Folded Toybox",
        seed = 0xA019L,
        bpm = 126f,
        root = NoteName.G,
        scaleId = ScaleLibrary.minorPentatonic.id,
        progression = listOf(0 to ChordType.Minor, 3 to ChordType.Major, 7 to ChordType.Minor7, 10 to ChordType.Major),
        bass = "Folded Tar Bass",
        hook = "Folded Laser Moth",
        harmony = "Low Glass Organ",
        texture = "FM Mineral Ticks",
        fx = FxPaletteLibrary.named("Industrial Crush"),
        modulation = mod(0.24f, 0.46f, 0.12f, 0.28f, 0.70f),
        mutation = 0.64f,
        drift = 0.42f
      ),
      spec(
        name = "Aurora Wire Choir",
        seed = 0xA01AL,
        bpm = 108f,
        root = NoteName.B,
        scaleId = ScaleLibrary.lydian.id,
        progression = listOf(0 to ChordType.Major7, 4 to ChordType.Minor7, 7 to ChordType.Major7, 11 to ChordType.Minor7),
        bass = "Rubber String Bass",
        hook = "Ceramic Mallet",
        harmony = "FM Aurora Bed",
        texture = "Plucked Wire Dust",
        fx = FxPaletteLibrary.named("Spectral Smear"),
        modulation = mod(0.12f, 0.56f, 0.05f, 0.38f, 0.58f),
        mutation = 0.42f,
        drift = 0.54f
      ),
      spec(
        name = "Cassette Mineral Loop",
        seed = 0xA01BL,
        bpm = 96f,
        root = NoteName.Gs,
        scaleId = ScaleLibrary.naturalMinor.id,
        progression = listOf(0 to ChordType.Minor7, 5 to ChordType.Minor, 8 to ChordType.Major, 10 to ChordType.Major),
        bass = "Muted Circuit Bass",
        hook = "Pocket FM Star",
        harmony = "Tape Mellotron Pad",
        texture = "Cassette Gear Slip",
        fx = FxPaletteLibrary.named("Tape Memory"),
        modulation = mod(0.08f, 0.52f, 0.04f, 0.30f, 0.56f),
        mutation = 0.46f,
        drift = 0.48f
      ),
      spec(
        name = "Vowel Engine Room",
        seed = 0xA01CL,
        bpm = 118f,
        root = NoteName.F,
        scaleId = ScaleLibrary.inSen.id,
        progression = listOf(0 to ChordType.Sus2, 3 to ChordType.Major7, 7 to ChordType.Sus4, 10 to ChordType.Minor7),
        bass = "Cold FM Root",
        hook = "Formant Reed",
        harmony = "Vowel Cathedral",
        texture = "Breath Formant Cloud",
        fx = FxPaletteLibrary.named("Lo-Fi Room"),
        modulation = mod(0.09f, 0.64f, 0.03f, 0.44f, 0.50f),
        mutation = 0.40f,
        drift = 0.58f
      ),
      spec(
        name = "Acid Moth Chapel",
        seed = 0xA01DL,
        bpm = 142f,
        root = NoteName.As,
        scaleId = ScaleLibrary.phrygian.id,
        progression = listOf(0 to ChordType.Minor, 1 to ChordType.Major, 5 to ChordType.Diminished, 8 to ChordType.Major7),
        bass = "Acid Phase Root",
        hook = "Granular Birdcall",
        harmony = "LoFi Saw Chapel",
        texture = "Reverse Glass Swarm",
        fx = FxPaletteLibrary.named("Grain Swarm"),
        modulation = mod(0.26f, 0.58f, 0.11f, 0.34f, 0.78f),
        mutation = 0.66f,
        drift = 0.50f
      ),
      spec(
        name = "Pluck Bloom Relay",
        seed = 0xA01EL,
        bpm = 114f,
        root = NoteName.C,
        scaleId = ScaleLibrary.major.id,
        progression = listOf(0 to ChordType.Major7, 9 to ChordType.Minor7, 5 to ChordType.Major7, 7 to ChordType.Dominant7),
        bass = "Rubber String Bass",
        hook = "Ceramic Mallet",
        harmony = "Resonant Hymnal",
        texture = "Plucked Wire Dust",
        fx = FxPaletteLibrary.named("Clean Clock Delay"),
        modulation = mod(0.14f, 0.36f, 0.06f, 0.22f, 0.44f),
        mutation = 0.32f,
        drift = 0.30f
      ),
      spec(
        name = "Static Organ Reef",
        seed = 0xA01FL,
        bpm = 88f,
        root = NoteName.Ds,
        scaleId = ScaleLibrary.wholeTone.id,
        progression = listOf(0 to ChordType.Augmented, 2 to ChordType.Augmented, 6 to ChordType.Augmented, 8 to ChordType.Augmented),
        bass = "Dustline Reese",
        hook = "Lunar Toy Bell",
        harmony = "Grain Halo Chord",
        texture = "Phase Static Filament",
        fx = FxPaletteLibrary.named("Reverse Dust"),
        modulation = mod(0.16f, 0.50f, 0.07f, 0.40f, 0.62f),
        mutation = 0.54f,
        drift = 0.64f
      ),
    )
}
