/*
 * Holds the events of one step in parallel fixed-size arrays, one slot per event, so
 * fillEventsForStep can report notes without creating objects. The engine calls clear and then add
 * once per sounding lane; readers take size and call the getters with indices below it. Capacity
 * is fixed at construction and is at least 1.
 */
package com.evsatra.operonsplicer.sequencer

import com.evsatra.operonsplicer.util.SplitMix64

class StepEventBuffer(capacity: Int = 16) {
    /**
     * Its size sets the capacity of every other array, so all arrays share one slot index.
     */
    private val laneIndices = IntArray(capacity.coerceAtLeast(1))
    private val midiChannels = IntArray(laneIndices.size)
    private val notes = IntArray(laneIndices.size)
    private val velocities = IntArray(laneIndices.size)
    private val gateSteps = FloatArray(laneIndices.size)
    private val stepIndices = IntArray(laneIndices.size)
    private val ratchetCounts = IntArray(laneIndices.size)
    private val internalAudioFlags = BooleanArray(laneIndices.size)
    private val midiOutFlags = BooleanArray(laneIndices.size)

    /**
     * Scratch generator for SequencerEngine, reset there before each use.
     */
    internal val rng = SplitMix64(0L)

    var size: Int = 0
        private set

    var truncated: Boolean = false
        private set

    /**
     * Getters check only array bounds, not size; slots at or past size hold values from earlier
     * steps.
     */
    fun laneIndex(index: Int): Int = laneIndices[index]
    fun midiChannel(index: Int): Int = midiChannels[index]
    fun note(index: Int): Int = notes[index]
    fun velocity(index: Int): Int = velocities[index]
    fun gateSteps(index: Int): Float = gateSteps[index]
    fun stepIndex(index: Int): Int = stepIndices[index]
    fun ratchetCount(index: Int): Int = ratchetCounts[index]
    fun internalAudio(index: Int): Boolean = internalAudioFlags[index]
    fun midiOut(index: Int): Boolean = midiOutFlags[index]

    /**
     * Array contents stay in place; resetting size is enough because add overwrites slots from 0.
     */
    internal fun clear() {
        size = 0
        truncated = false
    }

    internal fun add(
        laneIndex: Int,
        midiChannel: Int,
        note: Int,
        velocity: Int,
        gateSteps: Float,
        stepIndex: Int,
        ratchetCount: Int,
        internalAudio: Boolean,
        midiOut: Boolean,
    ) {
        // Events beyond capacity are dropped rather than stored, and truncated lets a reader see
        // that lanes were lost this step.
        if (size >= laneIndices.size) {
            truncated = true
            return
        }
        laneIndices[size] = laneIndex
        midiChannels[size] = midiChannel
        notes[size] = note
        velocities[size] = velocity
        this.gateSteps[size] = gateSteps
        stepIndices[size] = stepIndex
        ratchetCounts[size] = ratchetCount
        internalAudioFlags[size] = internalAudio
        midiOutFlags[size] = midiOut
        size += 1
    }
}
