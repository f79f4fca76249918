/*
 * Chooses how the router maps each note event to an output channel and note.
 */
package com.evsatra.operonsplicer.midi

enum class MidiOutputMode { SplitByLane, MergeToChannel1, Ep133PadGroups }
