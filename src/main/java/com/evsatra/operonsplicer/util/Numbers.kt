package com.evsatra.operonsplicer.util

import kotlin.math.pow

/** Keeps a value within min..max, the bounds included. */
fun Int.clamped(min: Int, max: Int): Int = coerceIn(min, max)

fun Long.clamped(min: Long, max: Long): Long = coerceIn(min, max)

fun Float.clamped(min: Float, max: Float): Float = coerceIn(min, max)

fun Double.clamped(min: Double, max: Double): Double = coerceIn(min, max)

@JvmName("clampedValue")
fun clamped(value: Float, min: Float, max: Float): Float = value.clamped(min, max)

/** Equal temperament with A4 (MIDI note 69) at 440 Hz. */
fun midiNoteToFrequency(note: Int): Float = (440.0 * 2.0.pow((note - 69) / 12.0)).toFloat()
