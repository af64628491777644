/*
 * Unit tests for ToneSynth at 8 kHz: steady tones ramp in and fade out, the pitch ceiling clamps,
 * sweeps rise geometrically and the pulse gate mutes its off phase.
 */
package tech.ellavan.findmy

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ToneSynthTest {

    private val rate = 8000
    /**
     * Converts milliseconds to samples; 100 ms is 800 at this rate.
     */
    private fun ms(v: Int) = v * rate / 1000

    @Test
    fun steadyToneSoundsAfterStartAndFadesToSilenceAfterStop() {
        val synth = ToneSynth(rate).apply { setSteady(60.0); start() }
        val out = ShortArray(ms(100))
        synth.fill(out)
        assertFalse(synth.isSilent)
        // Loud samples are required only after 50 ms, allowing a ramp-up.
        assertTrue(out.drop(ms(50)).any { it > 10000 })

        synth.stop()
        synth.fill(out)
        assertTrue(synth.isSilent)
        assertTrue(out.drop(ms(45)).all { it.toInt() == 0 })
        // A 500 Hz request reads back as 200 Hz.
        assertEquals(200.0, synth.apply { setSteady(500.0) }.currentHz(), 0.0)
    }

    @Test
    fun sweepRisesLogarithmically() {
        val synth = ToneSynth(rate).apply { setSweep(30.0, 120.0, 2.0) }
        assertEquals(30.0, synth.currentHz(), 1e-9)
        synth.fill(ShortArray(rate))
        // Halfway through a 30→120 Hz sweep the pitch is √(30·120) = 60 Hz.
        assertEquals(60.0, synth.currentHz(), 1e-6)
    }

    @Test
    fun pulseGateSilencesTheOffPhase() {
        val synth = ToneSynth(rate).apply { setSteady(100.0); setPulse(50, 50); start() }
        val out = ShortArray(ms(200))
        synth.fill(out)
        // With 50 ms on and 50 ms off, 100–150 ms sounds and 150–200 ms is silent.
        assertTrue(out.slice(ms(100) until ms(150)).any { it > 5000 })
        assertTrue(out.slice(ms(150) until ms(200)).all { it.toInt() == 0 })
    }
}
