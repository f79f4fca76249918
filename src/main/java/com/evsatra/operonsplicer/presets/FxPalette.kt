/*
 * Pairs a name with a complete FxState.
 */
package com.evsatra.operonsplicer.presets

data class FxPalette(
    val name: String,
    val fx: FxState,
)
