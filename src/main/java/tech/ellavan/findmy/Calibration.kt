package tech.ellavan.findmy

import java.util.Locale
import kotlin.math.log10
import kotlin.math.pow

/**
 * Distance calibration: a log-distance path-loss fit per device, a house profile
 * averaged from the measured fits, and a generic default used when neither applies.
 */
object Calibration {

    /** The offsets to walk, in feet. */
    val LADDER_FEET = listOf(5.0, 10.0, 20.0, 40.0, 80.0)

    const val FEET_PER_METRE = 3.280839895013123

    private const val MAX_METRES = 400.0
    private const val MIN_METRES = 0.05

    // Path-loss exponents outside this range mark a fit as implausible.
    private val PLAUSIBLE_N = 1.0..6.0

    /**
     * One resolved calibration. `source` is the thing that matters: it tells both
     * the math and the screen whether these numbers were measured here, borrowed,
     * or guessed.
     */
    data class Fit(
        val refRssiAt1m: Double,
        val pathLoss: Double,
        val r2: Double,
        val points: Int,
        val quality: Quality,
        val source: Source = Source.MEASURED,
        /** How many calibrated devices were averaged to produce this, when inherited. */
        val devices: Int = 1,
        /** True when this device's OWN advertised TX power pinned the 1 m level. */
        val refFromAdvert: Boolean = false,
    ) {
        val usable get() = quality != Quality.IMPLAUSIBLE

        /** What this fit means in a sentence, for the screen. */
        fun describe(): String = when (source) {
            Source.MEASURED -> {
                val n = if (points == 1) "" else "s"
                val r = fmt(refRssiAt1m)
                val p = fmt2(pathLoss)
                "Calibrated from $points point$n: 1 m level $r, path-loss n = $p, fit r² ${(r2 * 100).toInt()}%" +
                    when (quality) {
                        Quality.GOOD -> ""
                        Quality.ROUGH -> " (thin — add another distance)"
                        Quality.IMPLAUSIBLE -> " (NOT USED — these numbers do not describe a radio)"
                    }
            }
            Source.INHERITED -> buildString {
                append("Borrowed from your $devices calibrated device")
                if (devices != 1) {
                    append("s")
                }
                append(": path-loss n = ${fmt2(pathLoss)} for this building")
                append(
                    if (refFromAdvert)
                        ", and this device's own advertised transmit power for the 1 m level."
                    else
                        ", with an averaged 1 m level. Calibrating this device directly would be better still."
                )
            }
            Source.GENERIC -> "Uncalibrated — generic 1 m level ${fmt(refRssiAt1m)}" +
                ", path-loss n = ${fmt2(pathLoss)}. Distance is a rough guess, routinely out by 2×. " +
                "Calibrate once and it gets much better — and every other device benefits too."
        }

        /** Short badge for a device row. */
        fun badge(): String = when (source) {
            Source.MEASURED -> if (quality == Quality.GOOD) "calibrated" else "calibrated (rough)"
            Source.INHERITED -> "borrowed calibration"
            Source.GENERIC -> "uncalibrated"
        }
    }

    enum class Quality { GOOD, ROUGH, IMPLAUSIBLE }
    enum class Source { MEASURED, INHERITED, GENERIC }

    /** Generic fit for a device with no calibration of its own. */
    val DEFAULT = Fit(
        refRssiAt1m = -59.0, pathLoss = 2.5, r2 = 0.0, points = 0,
        quality = Quality.ROUGH, source = Source.GENERIC, devices = 0,
    )

    // ---- Model ------------------------------------------------------------

    data class Point(val metres: Double, val rssi: Double)

    /** ref = one-metre RSSI; n = path-loss exponent. RSSI = ref - 10 n log10(d). */
    fun fit(points: List<Point>): Fit? {
        val usable = points.filter { it.metres > 0 && it.rssi < 0 }
        if (usable.size < 2) return null
        val xs = usable.map { log10(it.metres) }
        val ys = usable.map { it.rssi }
        val mx = xs.average()
        val my = ys.average()
        val sxx = xs.sumOf { (it - mx) * (it - mx) }
        val sxy = xs.indices.sumOf { (xs[it] - mx) * (ys[it] - my) }
        if (sxx < 1e-9) return null
        val slope = sxy / sxx                 // dB per decade
        val ref = my - slope * mx             // RSSI at 1 m
        // RSSI = ref - 10 n log10 d, so slope = -10 n  →  n = -slope / 10
        val n = -slope / 10.0
        val resid = xs.indices.sumOf { val p = ref + slope * xs[it] - ys[it]; p * p }
        val total = ys.sumOf { (it - my) * (it - my) }
        val r2 = if (total < 1e-9) 0.0 else (1.0 - resid / total).coerceIn(0.0, 1.0)
        val quality = when {
            // GOOD needs at least four points and a fit that explains most of the variance.
            n !in PLAUSIBLE_N -> Quality.IMPLAUSIBLE
            usable.size >= 4 && r2 >= 0.85 -> Quality.GOOD
            else -> Quality.ROUGH
        }
        return Fit(ref, n, r2, usable.size, quality, Source.MEASURED)
    }

    // ---- Inheritance ------------------------------------------------------

    /**
     * Average the usable measured fits into one fit for the building, weighting
     * each by its point count (at least 2).
     */
    fun houseProfile(fits: List<Fit>): Fit? {
        val calibrated = fits.filter { it.source == Source.MEASURED && it.usable }
        if (calibrated.isEmpty()) return null
        val ref = calibrated.sumOf { it.refRssiAt1m * it.points.coerceAtLeast(2) } /
            calibrated.sumOf { it.points.coerceAtLeast(2) }
        val n = calibrated.sumOf { it.pathLoss * it.points.coerceAtLeast(2) } /
            calibrated.sumOf { it.points.coerceAtLeast(2) }
        val r2 = calibrated.sumOf { it.r2 * it.points.coerceAtLeast(2) } /
            calibrated.sumOf { it.points.coerceAtLeast(2) }
        return Fit(
            refRssiAt1m = ref,
            pathLoss = n,
            r2 = r2,
            points = calibrated.sumOf { it.points },
            quality = Quality.ROUGH,           // a shared point is never better than "rough"
            source = Source.INHERITED,
            devices = calibrated.size,
        )
    }

    /**
     * The single answer the distance estimator uses. A device's own measurement
     * wins; otherwise it inherits the house; otherwise the generic default.
     */
    fun resolve(own: Fit?, house: Fit?, advertisedTxPower: Int? = null): Fit {
        // When the tag advertises a TX power, it sets the 1 m level of the borrowed
        // or default fit.
        if (own != null && own.source == Source.MEASURED && own.usable) return own
        if (house != null && house.usable) {
            return if (advertisedTxPower != null) {
                house.copy(
                    refRssiAt1m = refFromAdvertisedTxPower(advertisedTxPower),
                    refFromAdvert = true,
                )
            } else {
                house
            }
        }
        if (advertisedTxPower != null) {
            return DEFAULT.copy(
                refRssiAt1m = refFromAdvertisedTxPower(advertisedTxPower),
                refFromAdvert = true,
            )
        }
        return DEFAULT
    }

    // ---- Estimation -------------------------------------------------------

    fun metresFor(rssi: Int, fit: Fit?): Double {
        val f = fit?.takeIf { it.usable } ?: DEFAULT
        val metres = 10.0.pow((f.refRssiAt1m - rssi) / (10.0 * f.pathLoss))
        // Clamped so a bad fit cannot produce absurd distances.
        return metres.coerceIn(MIN_METRES, MAX_METRES)
    }

    fun rssiAt(metres: Double, fit: Fit?): Double {
        val f = fit?.takeIf { it.usable } ?: DEFAULT
        return f.refRssiAt1m - 10.0 * f.pathLoss * log10(metres.coerceAtLeast(0.01))
    }

    fun formatDistance(metres: Double, useFeet: Boolean): String = if (useFeet) {
        val ft = metresToFeet(metres)
        if (ft < 10) "%.1f ft".format(Locale.US, ft) else "%.0f ft".format(Locale.US, ft)
    } else {
        if (metres < 10) "%.1f m".format(Locale.US, metres) else "%.0f m".format(Locale.US, metres)
    }

    /** Signal strength → 0–100. */
    fun percentFor(rssi: Int): Int =
        (((rssi - PERCENT_FLOOR_DBM).toDouble() / (PERCENT_CEILING_DBM - PERCENT_FLOOR_DBM)) * 100.0)
            .coerceIn(0.0, 100.0).toInt()

    /** Absolute difference in dB between a reading and what the fit predicts at its distance. */
    fun residualDb(point: Point, fit: Fit): Double {
        val expected = rssiAt(point.metres, fit)
        return kotlin.math.abs(point.rssi - expected)
    }

    // ---- Units ------------------------------------------------------------

    fun feetToMetres(ft: Double) = ft / FEET_PER_METRE
    fun metresToFeet(m: Double) = m * FEET_PER_METRE

    // ---- Per-device TX power ------------------------------------------------

    /** Subtracted from an advertised TX power to get the assumed RSSI at 1 m. */
    const val ONE_METRE_LOSS_DB = 41.0

    /** RSSI at 1 m, derived from the broadcast power. This is the level the
     *  device is CLAIMING for itself — never a measurement of it. */
    fun refFromAdvertisedTxPower(txPower: Int): Double = txPower - ONE_METRE_LOSS_DB

    /** dBm reading that maps to 0 %. */
    const val PERCENT_FLOOR_DBM = -100

    /** dBm reading that maps to 100 %. */
    const val PERCENT_CEILING_DBM = -40

    // ---- Storage ----------------------------------------------------------

    fun encode(fit: Fit, points: List<Point>) =
        "${fit.refRssiAt1m}|${fit.pathLoss}|${fit.r2}|" +
            points.joinToString(";") { "${it.metres},${it.rssi}" }

    fun decodePoints(raw: String?): List<Point> {
        val part = raw?.split('|')?.getOrNull(3)
        if (part.isNullOrBlank()) return emptyList()
        return part.split(';').mapNotNull {
            val bits = it.split(',')
            if (bits.size != 2) return@mapNotNull null
            val metres = bits[0].toDoubleOrNull()
            val rssi = bits[1].toDoubleOrNull()
            if (metres == null || rssi == null || metres <= 0 || rssi >= 0) null
            else Point(metres, rssi)
        }
    }

    private fun fmt(v: Double) = "%.1f dBm".format(Locale.US, v)
    private fun fmt2(v: Double) = "%.2f".format(Locale.US, v)
}
