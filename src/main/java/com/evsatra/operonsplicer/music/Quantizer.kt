/*
 * Converts scale degrees, chord tones and arbitrary MIDI notes into in-key MIDI numbers clamped to
 * 0..127. Degrees and tone indexes wrap by floor modulo and carry the overflow into octaves.
 * Octave n places pitch class 0 at MIDI (n+1)*12.
 */
package com.evsatra.operonsplicer.music

import com.evsatra.operonsplicer.util.clamped
import kotlin.math.abs
import kotlin.math.min

object Quantizer {
    fun midiFromScaleDegree(
        root: NoteName,
        scale: Scale,
        degree: Int,
        octave: Int,
        transpose: Int = 0,
    ): Int {
        // An empty scale falls back to the chromatic intervals.
        val intervals = scale.intervals.ifEmpty { ScaleLibrary.chromatic.intervals }
        val size = intervals.size
        val degreeInOctave = degree.floorMod(size)
        // With 7 intervals, degree -1 gives index 6 one octave down, and degree 8 gives index 1
        // one octave up.
        val octaveOffset = degree.floorDivFloor(size)
        val semitone = intervals[degreeInOctave]
        return (((octave + octaveOffset + 1) * 12) + root.pitchClass + semitone + transpose).clamped(0, 127)
    }

    fun chordToneMidi(
        chord: Chord,
        toneIndex: Int,
        octave: Int,
        transpose: Int = 0,
    ): Int {
        // Custom chords use at most six intervals. With none, they use two tones: the root and a
        // fifth above it.
        val toneCount = when (chord.type) {
            ChordType.Custom -> {
                min(6, chord.customIntervals.size).takeIf { it > 0 } ?: 2
            }
            else -> chord.type.intervals.size.coerceAtLeast(1)
        }
        val tone = toneIndex.floorMod(toneCount)
        val semitone = when (chord.type) {
            ChordType.Custom -> {
                if (chord.customIntervals.isEmpty()) {
                    if (tone == 0) 0 else 7
                } else if (tone < chord.customIntervals.size) {
                    chord.customIntervals[tone]
                } else {
                    if (tone == 0) 0 else 7
                }
            }
            else -> chord.type.intervals[tone]
        }
        val octaveOffset = toneIndex.floorDivFloor(toneCount)
        return (((octave + octaveOffset + 1) * 12) + chord.root.pitchClass + semitone + transpose).clamped(0, 127)
    }

    fun nearestScaleMidi(
        note: Int,
        root: NoteName,
        scale: Scale,
    ): Int {
        val allowed = scale.intervals.ifEmpty { ScaleLibrary.chromatic.intervals }
        // Candidates come from the note's own octave and the octaves on either side. On a tie,
        // minBy keeps the first match, so lower octaves and earlier intervals win.
        return (-1..1).flatMap { octaveOffset ->
            allowed.map { interval ->
                val octaveBase = (note / 12) + octaveOffset
                ((octaveBase * 12) + root.pitchClass + interval).clamped(0, 127)
            }
        }.minBy { abs(it - note) }
    }

}
