/*
 * Tests Quantizer: scale degrees and chord tones become MIDI notes, wrapping by octave in both
 * directions and clamping to 0–127, and notes snap to the nearest scale tone. With octave 4, A is
 * 69, so notes follow 12 × (octave + 1) + pitch class.
 */
package com.evsatra.operonsplicer.music

import org.junit.Assert.assertEquals
import org.junit.Test

class QuantizerTest {
    private val aMinor = ScaleLibrary.naturalMinor // 0 2 3 5 7 8 10

    @Test
    fun scaleDegreesSpillIntoOctavesBothWays() {
        // A degree is split into an octave and an index with floor division by the scale size (7).
        // Degree 9 gives octave 5, index 2 (3 semitones): 81 + 3. Degree −1 gives octave 3, index
        // 6 (10 semitones): 57 + 10. Degree −8 gives octave 2, index 6.
        fun note(degree: Int) = Quantizer.midiFromScaleDegree(NoteName.A, aMinor, degree, octave = 4)
        assertEquals(69, note(0))
        assertEquals(69 + 10, note(6))
        assertEquals(81, note(7))
        assertEquals(81 + 3, note(9))
        assertEquals(57 + 10, note(-1))
        assertEquals(57, note(-7))
        assertEquals(45 + 10, note(-8))
        assertEquals(69 + 5, Quantizer.midiFromScaleDegree(NoteName.A, aMinor, 0, 4, transpose = 5))
        // An empty scale falls back to chromatic.
        assertEquals(69 + 13, Quantizer.midiFromScaleDegree(NoteName.A, Scale("x", "x", emptyList()), 13, 4))
    }

    @Test
    fun resultsClampToMidiRange() {
        // B in octave 9 starts at 131, above the MIDI range, so the result clamps to 127. C in
        // octave −1 starts at 0, and degree −3 goes below it, so the result clamps to 0.
        assertEquals(127, Quantizer.midiFromScaleDegree(NoteName.B, aMinor, 20, octave = 9))
        assertEquals(0, Quantizer.midiFromScaleDegree(NoteName.C, aMinor, -3, octave = -1))
        assertEquals(127, Quantizer.chordToneMidi(Chord(NoteName.G, ChordType.Major), 5, octave = 10))
        assertEquals(0, Quantizer.chordToneMidi(Chord(NoteName.C, ChordType.Major), -2, octave = -1))
    }

    @Test
    fun chordTonesWrapIntoOctaves() {
        val aMin = Chord(NoteName.A, ChordType.Minor)
        // A minor has intervals 0, 3, 7. Tone −1 wraps to the fifth an octave down (57 + 7 = 64),
        // and tone 3 is the root an octave up (81).
        assertEquals(listOf(64, 69, 72, 76, 81, 84), (-1..4).map { Quantizer.chordToneMidi(aMin, it, 4) })
        val seventh = Chord(NoteName.C, ChordType.Dominant7)
        assertEquals(listOf(60, 64, 67, 70, 72), (0..4).map { Quantizer.chordToneMidi(seventh, it, 4) })
        // Custom: no intervals means root and fifth; more than six are capped at six.
        val empty = Chord(NoteName.C, ChordType.Custom)
        // A Custom chord with no intervals becomes [0, 7]. Tone −1 is 48 + 7 = 55, and tone 2 is
        // the root an octave up, 72.
        assertEquals(listOf(55, 60, 67, 72), (-1..2).map { Quantizer.chordToneMidi(empty, it, 4) })
        val wide = Chord(NoteName.C, ChordType.Custom, listOf(0, 2, 4, 5, 7, 9, 11, 12))
        // Only the first six intervals are kept. Tone 5 is interval 9 (69), tone 6 wraps to 72,
        // and tone 7 is 72 + 2 = 74.
        assertEquals(listOf(60, 69, 72, 74), listOf(0, 5, 6, 7).map { Quantizer.chordToneMidi(wide, it, 4) })
        assertEquals(listOf(0, 2, 4, 5, 7, 9), wide.intervals)
        assertEquals(listOf(0, 7), empty.intervals)
    }

    @Test
    fun nearestScaleNoteSnapsAcrossOctaves() {
        val pent = ScaleLibrary.minorPentatonic // A C D E G = 69 72 74 76 79
        // 70 is one step from 69 and two from 72, so it snaps to 69. 71 is nearer 72. 82 snaps to
        // 81 and 58 to 57, which crosses octaves.
        assertEquals(listOf(72, 69, 72, 81, 57), listOf(72, 70, 71, 82, 58).map { Quantizer.nearestScaleMidi(it, NoteName.A, pent) })
    }
}
