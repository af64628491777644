/*
 * Unit tests for SignalTrack, a bounded record of timed RSSI samples that derives a smoothed
 * level, spread, sample rate, slope and a warmer/colder trend. The tests also check ring eviction,
 * the clamping of out-of-order timestamps, staleness and reset.
 */
package tech.ellavan.findmy

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.exp

class SignalTrackTest {

    /**
     * Pairs are written (time, rssi), but add() takes rssi first, so the helper swaps them.
     */
    private fun track(vararg samples: Pair<Long, Int>) = SignalTrack().apply { samples.forEach { add(it.second, it.first) } }

    @Test
    fun samplesGiveSmoothedRateSigmaAndTrend() {
        val t = track(0L to -70, 1200L to -60)
        // A 1200 ms gap moves the smoothed value by 1 − e⁻¹ ≈ 63% of the 10 dB step, giving about
        // −63.68.
        assertEquals(-70 + (1 - exp(-1.0)) * 10, t.smoothed()!!, 1e-9)
        // −70 and −60 have a mean of −65 and deviations of ±5, so sigma is 5.
        assertEquals(5.0, t.sigma(1200)!!, 1e-9)
        // A track younger than the window is measured over its age.
        val young = track(*Array(7) { i -> i * 250L to -60 })
        // Seven samples over a 1500 ms life give 7 / 1.5 s ≈ 4.67 Hz.
        assertEquals(7 * 1000.0 / 1500, young.rateHz(1500), 1e-9)

        val nearer = track(*Array(9) { i -> i * 250L to -80 + i })
        // Samples 250 ms apart, each 1 dB stronger, give 4 dB per second.
        assertEquals(4.0, nearer.slopeDbPerSec(2000)!!, 1e-9)
        assertEquals(SignalTrack.Trend.WARMER, nearer.trend(2000))
        assertEquals(SignalTrack.Trend.COLDER, track(*Array(9) { i -> i * 250L to -60 - i }).trend(2000))
        // Alternating −60/−61 has near-zero slope, so the trend is STEADY.
        assertEquals(SignalTrack.Trend.STEADY, track(*Array(9) { i -> i * 250L to -60 - i % 2 }).trend(2000))
        // Too few samples, or five bunched into half a second, say nothing.
        assertEquals(SignalTrack.Trend.UNKNOWN, track(*Array(4) { i -> i * 500L to -60 - i }).trend(2000))
        assertEquals(SignalTrack.Trend.UNKNOWN, track(*Array(5) { i -> i * 100L to -60 - i }).trend(500))
        assertNull(track(0L to -60).sigma(0))
    }

    @Test
    fun ringKeepsTheNewestAndClampsLateSamples() {
        // With capacity 3, five adds at 100..500 ms keep only the last three.
        val ring = SignalTrack(capacity = 3).apply { (1..5).forEach { add(-60 - it, it * 100L) } }
        assertEquals(listOf(300L, 400L, 500L), ring.samplesSince(0).map { it.at })
        // The peak is −61 although that sample was evicted, so the peak outlives the ring.
        assertEquals(-61, ring.getPeak())
        // Here samplesSince includes a sample stamped exactly at 400.
        assertEquals(listOf(-64, -65), ring.samplesSince(400).map { it.rssi })

        val late = track(1000L to -60, 500L to -50)
        // The earlier-stamped sample is moved to 1000. With a zero gap the blend weight is 1 − e⁰
        // = 0, so the smoothed value stays at −60.
        assertEquals(listOf(1000L, 1000L), late.samplesSince(0).map { it.at })
        assertEquals(-60.0, late.smoothed()!!, 1e-9)

        // The last sample is at 1000, so the track turns stale only after more than 3000 ms.
        assertFalse(late.isStale(4000))
        assertTrue(late.isStale(4001))
        late.reset()
        assertNull(late.smoothed())
        assertEquals(0, late.size)
        assertTrue(late.isStale(1000))
        assertEquals(0.0, late.rateHz(1000), 0.0)
    }
}
