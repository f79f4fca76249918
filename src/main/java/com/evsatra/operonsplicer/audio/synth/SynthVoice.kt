package com.evsatra.operonsplicer.audio.synth

/**
 * TAU, QUARTER_PI and SQRT_HALF are 2π, π/4 and √(1/2) as Float literals.
 */
private const val TAU = 6.2831855f
private const val MAX_PHASE_DELTA = 0.45f
private const val VOICE_HEADROOM = 0.42f
private const val QUARTER_PI = 0.7853982f
private const val SQRT_HALF = 0.70710677f
