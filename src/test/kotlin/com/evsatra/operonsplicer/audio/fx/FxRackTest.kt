package com.evsatra.operonsplicer.audio.fx

import com.evsatra.operonsplicer.presets.FxMemoryMode
import com.evsatra.operonsplicer.presets.FxState
import com.evsatra.operonsplicer.presets.GranularPitchMode
import kotlin.math.PI
import kotlin.math.sin
import org.junit.Assert.assertTrue
import org.junit.Test

class FxRackTest {
    @Test
    fun frozenForwardGrainReplaysTheHeldAudio() {
        val rate = 8000
        val rack = FxRack(rate)
        val grains = FxState(
            delayMix = 0f, reverbMix = 0f, granularMix = 0.85f, grainPosition = 0f, grainJitter = 0f, grainSpread = 0f,
            reverseProbability = 0f, pitchMode = GranularPitchMode.Normal, memoryAmount = 0f, memoryMutate = 0f,
            memoryDrift = 0f, grit = 0f, mode = FxMemoryMode.GrainCloud,
        )
        // One second of a 500 Hz tone fills the grain memory, then the input stops and freeze holds it.
        repeat(rate) { val s = 0.5f * sin(2 * PI * 500 * it / rate).toFloat(); rack.process(0f, 0f, s, s, grains) }
        val frozen = grains.copy(freeze = true)
        val out = List(rate / 4) { rack.process(0f, 0f, 0f, 0f, frozen); rack.outL }
        // The held tone still rises and falls every 16 samples; a read head standing still would not.
        val turns = out.zipWithNext { a, b -> b > a }.zipWithNext().count { (a, b) -> a != b }
        assertTrue("direction changes: $turns", turns > out.size / 16)
    }
}
