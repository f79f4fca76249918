package com.evsatra.operonsplicer.presets

/**
 * These counts rise in order: 104, 112, 132, 148. All are private, so changing one affects only
 * this file.
 */
private const val LEGACY_FOUNDATION_COUNT = 104
private const val PREVIOUS_FOUNDATION_COUNT = 112
private const val PROFILE_DOMAIN_START = 10
private const val V0_1_27_FOUNDATION_COUNT = 132
private const val V0_1_28_FOUNDATION_COUNT = 148

/**
 * There are nine names here, the same number as the entries in PROFILE_DOMAINS.
 */
private val LEGACY_PROFILE_NAMES = listOf(
    "Mutation", "Reflection", "Overgrowth", "Circuit", "Bloom",
    "Prism", "Shadow", "Kinetic", "Eclipse",
)

/**
 * The eight floats in each entry are positional constructor arguments. Swapping two values
 * silently moves them into different fields.
 */
private val PROFILE_DOMAINS = listOf(
    ProfileDomain("Analog", 0.02f, 0.08f, -0.04f, -0.08f, 0.002f, 0.02f, -0.10f, -0.12f),
    ProfileDomain("Digital", -0.02f, 0.16f, 0.02f, 0.14f, 0.0f, -0.02f, 0.16f, 0.22f),
    ProfileDomain("Glass", -0.04f, 0.22f, 0.10f, 0.08f, 0.0f, 0.08f, 0.28f, 0.34f),
    ProfileDomain("Organic", 0.01f, 0.12f, 0.04f, -0.04f, 0.006f, 0.10f, -0.02f, -0.08f),
    ProfileDomain("Tape", -0.06f, 0.18f, 0.14f, 0.12f, 0.010f, 0.16f, -0.22f, -0.24f),
    ProfileDomain("Metallic", -0.08f, 0.26f, 0.06f, 0.20f, 0.0f, -0.04f, 0.34f, 0.42f),
    ProfileDomain("Air", -0.10f, 0.32f, 0.22f, 0.06f, 0.018f, 0.24f, 0.18f, 0.10f),
    ProfileDomain("Deep", 0.05f, 0.06f, -0.10f, -0.12f, 0.004f, 0.12f, -0.30f, -0.34f),
    ProfileDomain("Fractured", -0.12f, 0.36f, 0.18f, 0.28f, 0.0f, -0.08f, 0.24f, 0.30f),
)

/**
 * Each entry takes twelve positional floats. Pad, Drone, Breath and Ritual exceed 1 in the
 * seventh, eighth and tenth slots, while Pluck and Percussive stay below 1.
 */
private val PROFILE_ARTICULATIONS = listOf(
    ProfileArticulation("Pluck", 0.02f, -0.04f, -0.06f, 0.12f, 0.020f, 0.34f, 0.24f, 0.48f, -0.34f, 0.34f, 0.10f, 0.08f),
    ProfileArticulation("Pulse", 0.04f, 0.04f, -0.08f, 0.18f, 0.040f, 0.52f, 0.36f, 0.66f, -0.22f, 0.46f, 0.14f, 0.18f),
    ProfileArticulation("Key", 0.01f, -0.02f, -0.02f, 0.02f, 0.020f, 0.68f, 0.58f, 0.82f, -0.08f, 0.72f, 0.04f, 0.04f),
    ProfileArticulation("Lead", 0.05f, 0.08f, 0.0f, 0.10f, 0.040f, 0.84f, 0.72f, 0.92f, 0.06f, 0.84f, 0.12f, 0.14f),
    ProfileArticulation("Pad", -0.04f, -0.06f, 0.14f, -0.14f, 0.060f, 1.10f, 2.20f, 1.70f, 0.20f, 2.40f, -0.08f, -0.06f),
    ProfileArticulation("Drone", -0.06f, 0.02f, 0.20f, -0.22f, 0.080f, 1.22f, 3.40f, 2.20f, 0.28f, 3.20f, -0.14f, -0.10f),
    ProfileArticulation("Percussive", 0.06f, 0.06f, -0.12f, 0.22f, -0.080f, 0.22f, 0.18f, 0.32f, -0.46f, 0.24f, 0.18f, 0.24f),
    ProfileArticulation("Breath", -0.10f, -0.10f, 0.18f, -0.08f, -0.020f, 0.92f, 1.40f, 1.30f, 0.12f, 1.80f, -0.12f, 0.02f),
    ProfileArticulation("Motion", -0.02f, 0.12f, 0.12f, 0.14f, -0.040f, 0.74f, 0.90f, 1.18f, 0.02f, 1.36f, 0.06f, 0.20f),
    ProfileArticulation("Ritual", 0.0f, 0.0f, 0.24f, -0.04f, 0.0f, 1.0f, 2.60f, 1.90f, 0.24f, 2.80f, -0.04f, 0.12f),
)
