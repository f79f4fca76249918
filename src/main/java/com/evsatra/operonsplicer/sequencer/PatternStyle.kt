/*
 * Enumerates five named pattern styles, in ordinal order Organic through Syncopated.
 */
package com.evsatra.operonsplicer.sequencer

enum class PatternStyle {
    Organic,
    Euclidean,
    Clave,
    Arpeggio,
    Syncopated
}
