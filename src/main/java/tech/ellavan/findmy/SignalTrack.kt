package tech.ellavan.findmy

import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * A fixed-size ring of the most recent RSSI samples for one device, plus smoothed
 * signal, packet rate, noise and a short-term trend. The ring itself is guarded by
 * `synchronized`, which also hands [samplesSince] a consistent copy.
 * The scalar readouts ([getLast], [getLastAt], [getPeak], [getFirstAt]) are `@Volatile`,
 * so reading them never blocks.
 */
class SignalTrack(private val capacity: Int = 512) {

    // Parallel ring buffers: No Sample allocated per BLE packet.
    private val times = LongArray(capacity)
    private val values = IntArray(capacity)
    private var head = 0
    private var count = 0

    /** Scalar readouts - @Volatile so they can be read without locking. */
    @Volatile private var lastRssiV: Int? = null
    @Volatile private var lastAtV = 0L
    @Volatile private var peakV: Int? = null
    @Volatile private var firstAtV = 0L

    fun getLast(): Int? = lastRssiV
    fun getLastAt(): Long = lastAtV
    fun getPeak(): Int? = peakV
    fun getFirstAt(): Long = firstAtV

    val size: Int get() = synchronized(this) { count }

    // Exponentially-weighted moving average of RSSI with a time constant of [tauMs].
    private val tauMs = 1200.0
    private var ema: Double? = null
    private var emaAt = 0L

    @Synchronized
    fun add(rssi: Int, at: Long) {
        // An out-of-order timestamp is clamped to the previous one, so times stay non-decreasing
        // and the EMA step below sees a gap of zero. After a reset count is 0, so any time is
        // accepted.
        val t = if (count > 0 && at < lastAtV) lastAtV else at  // keep appends monotonic
        times[head] = t; values[head] = rssi
        head = (head + 1) % capacity
        // Once full, count stays at capacity and each add overwrites the oldest slot.
        if (count < capacity) count++

        val prev = ema
        ema = if (prev == null) rssi.toDouble()
        else {
            // Weight grows with the gap since the last sample. A gap of 1200 ms gives a ≈ 0.63,
            // and a gap of 0 gives a = 0, so a same-instant sample leaves the average unchanged.
            val a = 1.0 - exp(-(t - emaAt).coerceAtLeast(0L).toDouble() / tauMs)
            prev + a * (rssi - prev)
        }
        emaAt = t

        // Only the first sample after construction or reset sets this. Wrapping the ring never
        // changes it.
        if (count == 1) firstAtV = t
        lastRssiV = rssi
        lastAtV = t
        peakV = peakV?.let { max(it, rssi) } ?: rssi
    }

    @Synchronized
    fun reset() {
        head = 0; count = 0; ema = null; emaAt = 0L
        lastRssiV = null; lastAtV = 0L; peakV = null; firstAtV = 0L
    }

    /** Smoothed received signal (dBm), or null with no samples yet. */
    @Synchronized fun smoothed(): Double? = ema
    fun smoothedRssi(): Int? = smoothed()?.let { Math.round(it).toInt() }

    fun isStale(now: Long, staleMs: Long = 3000L): Boolean =
        lastRssiV == null || now - lastAtV > staleMs

    /** Samples taken at or after [since], oldest→newest, copied for the graph. */
    @Synchronized
    fun samplesSince(since: Long): List<Sample> {
        if (count == 0) return emptyList()
        val out = ArrayList<Sample>(count)
        // Index of the oldest sample. With head 5 and count 5 this is 0; with a full ring of 512
        // and head 3 it is 3.
        val start = (head - count + capacity) % capacity
        for (i in 0 until count) {
            val idx = (start + i) % capacity
            if (times[idx] >= since) out.add(Sample(times[idx], values[idx]))
        }
        return out
    }

    /** Advertisement rate (Hz) averaged over the trailing [windowMs]. */
    @Synchronized
    fun rateHz(now: Long, windowMs: Long = 4000L): Double {
        if (count == 0) return 0.0
        val since = now - windowMs
        val start = (head - count + capacity) % capacity
        var n = 0
        for (i in 0 until count) {
            if (times[(start + i) % capacity] >= since) n++
        }
        // A track younger than the window is measured over its real age: 6 packets in the first
        // 1500 ms give 4 Hz, not 1.5 Hz. The floor of 1 ms avoids dividing by zero when now equals
        // the first time.
        val spanMs = min(windowMs, (now - firstAtV).coerceAtLeast(1L))
        return n * 1000.0 / spanMs
    }

    /**
     * Least-squares slope of signal over time, in dB/s, over the last [windowMs].
     * Time on the x-axis is in seconds, so the result is in dB/s.
     *
     * Null until the window holds [MIN_SLOPE_SAMPLES] samples spread over
     * [MIN_SLOPE_SPAN_MS].
     */
    @Synchronized
    fun slopeDbPerSec(now: Long, windowMs: Long = 4000L): Double? {
        if (count < MIN_SLOPE_SAMPLES) return null
        val since = now - windowMs
        val start = (head - count + capacity) % capacity
        var n = 0
        var sx = 0.0; var sy = 0.0; var sxx = 0.0; var sxy = 0.0
        var first = Long.MAX_VALUE; var last = Long.MIN_VALUE
        for (i in 0 until count) {
            val idx = (start + i) % capacity
            val t = times[idx]
            if (t < since) continue
            // x is measured from the window start, in seconds, which keeps the sums small and the
            // slope in dB/s.
            val x = (t - since) / 1000.0
            val y = values[idx].toDouble()
            n++; sx += x; sy += y; sxx += x * x; sxy += x * y
            if (t < first) first = t
            if (t > last) last = t
        }
        // Samples bunched within 700 ms are too close in time to give a usable slope.
        if (n < MIN_SLOPE_SAMPLES || last - first < MIN_SLOPE_SPAN_MS) return null
        val denom = n * sxx - sx * sx
        // All x equal makes the denominator zero.
        if (denom.absoluteSmall()) return null
        return (n * sxy - sx * sy) / denom
    }

    /** Population standard deviation of RSSI over the last [windowMs]. Null if too few. */
    @Synchronized
    fun sigma(now: Long, windowMs: Long = 4000L): Double? {
        val since = now - windowMs
        val start = (head - count + capacity) % capacity
        var n = 0; var sum = 0.0; var sumSq = 0.0
        for (i in 0 until count) {
            val idx = (start + i) % capacity
            if (times[idx] < since) continue
            val v = values[idx].toDouble()
            n++; sum += v; sumSq += v * v
        }
        if (n < 2) return null
        val mean = sum / n
        // Rounding can push this formula slightly below zero, which is why it is clamped before
        // the square root.
        val variance = sumSq / n - mean * mean
        return if (variance <= 0.0) 0.0 else sqrt(variance)
    }

    /** Short-term walking trend derived from [slopeDbPerSec]. */
    fun trend(now: Long): Trend {
        // Thresholds are inclusive: 0.8 dB/s is WARMER, and anything strictly between -0.8 and 0.8
        // is STEADY.
        val s = slopeDbPerSec(now) ?: return Trend.UNKNOWN
        return when {
            s >= TREND_DB_PER_SEC -> Trend.WARMER     // signal climbing → getting nearer
            s <= -TREND_DB_PER_SEC -> Trend.COLDER    // signal falling → walking away
            else -> Trend.STEADY
        }
    }

    data class Sample(val at: Long, val rssi: Int)

    enum class Trend { WARMER, COLDER, STEADY, UNKNOWN }

    private fun Double.absoluteSmall() = this > -1e-9 && this < 1e-9

    /** Minimum evidence for a slope, and the slope that counts as a trend. */
    companion object {
        const val MIN_SLOPE_SAMPLES = 5
        const val MIN_SLOPE_SPAN_MS = 700L

        /** |slope| at or above this counts as motion toward/away - below it, STEADY. */
        const val TREND_DB_PER_SEC = 0.8
    }
}
