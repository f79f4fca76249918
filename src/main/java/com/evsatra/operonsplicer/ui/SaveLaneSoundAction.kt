/*
 * Saves a lane's current sound as a named, tagged entry and returns a status message. Its
 * signature matches the action type that SoundStoreActionBlock runs.
 */
package com.evsatra.operonsplicer.ui

import com.evsatra.operonsplicer.presets.LaneSoundEntry
import com.evsatra.operonsplicer.presets.LaneSoundPatch
import com.evsatra.operonsplicer.sequencer.Lane

internal class SaveLaneSoundAction(
    private val name: String,
    private val lane: Lane,
    private val tags: Set<String>,
    private val model: OperonSplicerViewModel,
) : suspend () -> String {
    override suspend fun invoke(): String {
        val entry = LaneSoundEntry.create(
            name = name,
            patch = LaneSoundPatch.fromLane(lane),
            tags = tags,
        )
        // Any exception from save propagates, so no message is returned when saving fails.
        model.laneSoundStore.save(entry)
        return "Saved ${entry.name}"
    }
}
