/*
 * Twelve sharp-spelled note names, each tied to a pitch class from 0 to 11.
 */
package com.evsatra.operonsplicer.music

import kotlinx.serialization.Serializable

@Serializable
enum class NoteName(val pitchClass: Int) {
    C(0), Cs(1), D(2), Ds(3), E(4), F(5),
    Fs(6), G(7), Gs(8), A(9), As(10), B(11);

    companion object {
        fun fromPitchClass(value: Int): NoteName =
            entries.first { it.pitchClass == ((value % 12) + 12) % 12 }
    }
}
