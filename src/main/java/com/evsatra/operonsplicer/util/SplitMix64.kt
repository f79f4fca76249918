package com.evsatra.operonsplicer.util

/**
 * A seeded 64-bit generator: the same seed always gives the same sequence. reset() reseeds it in
 * place, and fork() derives an independent generator from the current state and a key without
 * advancing this one.
 */
class SplitMix64(seed: Long) {
    private var state = seed

    fun reset(seed: Long) {
        state = seed
    }

    fun nextLong(): Long {
        state += GOLDEN_GAMMA
        return mix(state)
    }

    /** Uniform in 0 until bound; bound must be positive. */
    fun nextInt(bound: Int): Int {
        require(bound > 0) { "bound must be positive: $bound" }
        return ((nextLong() ushr 1) % bound).toInt()
    }

    /** Uniform in 0 until 1. */
    fun nextFloat(): Float = (nextLong() ushr 40).toFloat() / (1 shl 24)

    /** True with probability p; p at or below 0 is never, at or above 1 always. */
    fun chance(p: Float): Boolean = nextFloat() < p

    fun fork(key: Long): SplitMix64 = SplitMix64(mix(state xor mix(key + GOLDEN_GAMMA)))

    companion object {
        /** 0x9E3779B97F4A7C15, the golden-ratio increment, also used to spread seeds by step or role. */
        internal const val GOLDEN_GAMMA = -0x61c8864680b583ebL

        private fun mix(value: Long): Long {
            var z = value
            z = (z xor (z ushr 30)) * -0x40a7b892e31b1a47L
            z = (z xor (z ushr 27)) * -0x6b2fb644ecceee15L
            return z xor (z ushr 31)
        }
    }
}
