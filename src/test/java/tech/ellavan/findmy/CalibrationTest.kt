/*
 * Checks Calibration's log-distance model and CalibrationStore's persistence keyed by address.
 * Points are generated from RSSI = ref − 10·n·log10(d), so a fit must recover ref and n exactly.
 * Other tests pin the pooled house profile, the order in which resolve chooses a fit, distance
 * clamping, percentages, unit formatting, the text encoding, and the store's keys, counts and
 * reset.
 */
package tech.ellavan.findmy

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import kotlin.math.log10

/** Calibration's model and CalibrationStore's persistence. */
@RunWith(RobolectricTestRunner::class)
class CalibrationTest {

    private val app: Context = RuntimeEnvironment.getApplication()

    /**
     * With ref -59 and n 2.5, a point at 8 m gets -59 − 25·log10 8 ≈ -81.6 dBm.
     */
    private fun pointsFrom(ref: Double, n: Double, vararg metres: Double) =
        metres.map { Calibration.Point(it, ref - 10 * n * log10(it)) }

    private fun fit(ref: Double, n: Double, vararg metres: Double) = Calibration.fit(pointsFrom(ref, n, *metres))!!

    @Test
    fun fitRecoversTheModelAndGradesIt() {
        val good = fit(-59.0, 2.5, 1.0, 2.0, 4.0, 8.0)
        assertEquals(-59.0, good.refRssiAt1m, 1e-9)
        assertEquals(2.5, good.pathLoss, 1e-9)
        assertEquals(Calibration.Quality.GOOD, good.quality)
        assertEquals("Calibrated from 4 points: 1 m level -59.0 dBm, path-loss n = 2.50, fit r² 100%", good.describe())
        assertEquals("calibrated", good.badge())

        // Two points fit exactly but stay rough; so do four that scatter.
        assertEquals(Calibration.Quality.ROUGH, fit(-59.0, 2.5, 1.0, 8.0).quality)
        val scattered = listOf(1.0 to -50.0, 2.0 to -75.0, 4.0 to -58.0, 8.0 to -80.0)
            .map { Calibration.Point(it.first, it.second) }
        assertEquals(Calibration.Quality.ROUGH, Calibration.fit(scattered)!!.quality)
        assertEquals("calibrated (rough)", Calibration.fit(scattered)!!.badge())

        // A signal that grows with distance is no radio.
        val rising = fit(-80.0, -1.0, 1.0, 10.0)
        assertEquals(Calibration.Quality.IMPLAUSIBLE, rising.quality)
        assertFalse(rising.usable)

        // Fewer than two usable points, or one distance only, give no fit.
        assertNull(Calibration.fit(listOf(Calibration.Point(1.0, -60.0), Calibration.Point(2.0, 5.0))))
        assertNull(Calibration.fit(listOf(Calibration.Point(2.0, -60.0), Calibration.Point(2.0, -65.0))))
    }

    @Test
    fun resolveTakesOwnThenHouseThenGenericAndTheAdvertisedPower() {
        val own = fit(-50.0, 2.0, 1.0, 10.0)
        val other = Calibration.fit(pointsFrom(-60.0, 3.0, 1.0, 2.0, 4.0, 8.0))!!
        val house = Calibration.houseProfile(listOf(own, other, fit(-80.0, -1.0, 1.0, 10.0)))!!
        // Weighted by points (2 and 4); the implausible fit is left out.
        assertEquals(-56.666, house.refRssiAt1m, 1e-3)
        assertEquals(2.666, house.pathLoss, 1e-3)
        assertEquals(Calibration.Source.INHERITED, house.source)
        assertEquals(2, house.devices)
        assertTrue(house.describe().startsWith("Borrowed from your 2 calibrated devices: path-loss n = 2.67 for this building"))
        // The generic DEFAULT on its own yields no house profile.
        assertNull(Calibration.houseProfile(listOf(Calibration.DEFAULT)))

        // A usable fit of the device's own wins, and resolve returns that same instance whatever
        // power is advertised.
        assertSame(own, Calibration.resolve(own, house, advertisedTxPower = -10))
        assertSame(house, Calibration.resolve(fit(-80.0, -1.0, 1.0, 10.0), house))
        val pinned = Calibration.resolve(null, house, advertisedTxPower = -12)
        // With no own fit, the advertised power sets the 1 m level: -12 gives -53 here and -4
        // below gives -45, each 41 dB under the advertised value. The path loss stays the house's.
        assertEquals(-53.0, pinned.refRssiAt1m, 1e-9)
        assertTrue(pinned.refFromAdvert)
        assertEquals(house.pathLoss, pinned.pathLoss, 1e-9)
        // With neither an own fit nor a house profile, resolve returns the shared DEFAULT instance
        // itself.
        assertSame(Calibration.DEFAULT, Calibration.resolve(null, null))
        assertEquals(-45.0, Calibration.resolve(null, null, advertisedTxPower = -4).refRssiAt1m, 1e-9)
        assertTrue(Calibration.DEFAULT.describe().startsWith("Uncalibrated — generic 1 m level -59.0 dBm, path-loss n = 2.50."))
    }

    @Test
    fun distanceSignalAndPercentFollowTheFit() {
        val f = fit(-60.0, 2.0, 1.0, 10.0)
        // For ref -60 and n 2, (-60 − (-80)) / (10·2) = 1, so the distance is 10^1 = 10 m. rssiAt
        // inverts this.
        assertEquals(10.0, Calibration.metresFor(-80, f), 1e-9)
        assertEquals(-80.0, Calibration.rssiAt(10.0, f), 1e-9)
        // Distances are clamped. -200 dBm would be 10^7 m under this fit and returns 400; 0 dBm
        // would be 0.001 m and returns 0.05.
        assertEquals(400.0, Calibration.metresFor(-200, f), 1e-9)
        assertEquals(0.05, Calibration.metresFor(0, f), 1e-9)
        // An unusable fit falls back to the generic one.
        assertEquals(Calibration.metresFor(-70, null), Calibration.metresFor(-70, fit(-80.0, -1.0, 1.0, 10.0)), 1e-9)
        // The fit predicts -80 at 10 m, so a measured -76 gives measured minus predicted, +4 dB.
        assertEquals(4.0, Calibration.residualDb(Calibration.Point(10.0, -76.0), f), 1e-9)

        assertEquals(0, Calibration.percentFor(-120))
        // -70 dBm maps to the midpoint, 50%, while -120 and -30 reach the 0 and 100 ends.
        assertEquals(50, Calibration.percentFor(-70))
        assertEquals(100, Calibration.percentFor(-30))

        assertEquals("5.0 ft", Calibration.formatDistance(Calibration.feetToMetres(5.0), true))
        // 10 m is 32.8 ft and shows whole as 33 ft, while 5 ft keeps one decimal. Metres behave
        // the same way: 1.524 shows as 1.5 m and 12.4 as 12 m.
        assertEquals("33 ft", Calibration.formatDistance(10.0, true))
        assertEquals("1.5 m", Calibration.formatDistance(1.524, false))
        assertEquals("12 m", Calibration.formatDistance(12.4, false))
    }

    @Test
    fun encodedPointsDecodeBackAndBadOnesAreSkipped() {
        val points = pointsFrom(-59.0, 2.5, 1.5, 3.0)
        assertEquals(points, Calibration.decodePoints(Calibration.encode(Calibration.fit(points)!!, points)))
        assertEquals(
            listOf(Calibration.Point(2.0, -61.5)),
            Calibration.decodePoints("-59.0|2.5|0.9|2.0,-61.5;0.0,-60.0;3.0,4.0;x,-60.0;5.0"),
        )
        assertTrue(Calibration.decodePoints(null).isEmpty())
        // A header with no pairs decodes to an empty list, as null does.
        assertTrue(Calibration.decodePoints("-59.0|2.5|0.9").isEmpty())
    }

    @Test
    fun storeKeepsFitsPerAddressAndFeedsTheHouse() {
        CalibrationStore.forget(app)
        val mac = "aa:bb:cc:dd:ee:01"
        val points = pointsFrom(-55.0, 2.0, 1.0, 4.0)
        CalibrationStore.save(app, mac, points)
        // Keys are stored in upper case, as the allFits keys below show, so lookups in either case
        // reach the same entry.
        assertEquals(points, CalibrationStore.pointsFor(app, mac.uppercase()))
        assertEquals(2.0, CalibrationStore.fitFor(app, mac)!!.pathLoss, 1e-9)
        assertTrue(CalibrationStore.isCalibrated(app, mac))
        // With one calibrated device, the house profile takes its 1 m level of -55.
        assertEquals(-55.0, CalibrationStore.house(app)!!.refRssiAt1m, 1e-9)
        assertEquals(CalibrationStore.fitFor(app, mac), CalibrationStore.resolveFor(app, mac))
        // An address with no points of its own inherits the house profile.
        assertEquals(Calibration.Source.INHERITED, CalibrationStore.resolveFor(app, "11:22:33:44:55:66")!!.source)

        // An implausible walk is stored and listed, but not counted as calibrated.
        CalibrationStore.save(app, "AA:BB:CC:DD:EE:02", pointsFrom(-80.0, -1.0, 1.0, 10.0))
        assertEquals(setOf("AA:BB:CC:DD:EE:01", "AA:BB:CC:DD:EE:02"), CalibrationStore.allFits(app).keys)
        assertEquals(1, CalibrationStore.calibratedCount(app))
        assertFalse(CalibrationStore.isCalibrated(app, "AA:BB:CC:DD:EE:02"))

        // Points that give no fit remove the earlier entry; clear drops the house with it.
        CalibrationStore.save(app, mac, points.take(1))
        assertTrue(CalibrationStore.pointsFor(app, mac).isEmpty())
        assertNull(CalibrationStore.house(app))
        CalibrationStore.save(app, mac, points)
        CalibrationStore.clear(app, mac)
        assertNull(CalibrationStore.house(app))

        CalibrationStore.setUseFeet(app, false)
        assertFalse(CalibrationStore.useFeet(app))
        CalibrationStore.save(app, mac, points)
        CalibrationStore.forget(app)
        // forget also restores the feet default and drops every fit, so resolveFor falls back to
        // the generic model.
        assertTrue(CalibrationStore.useFeet(app))
        assertTrue(CalibrationStore.allFits(app).isEmpty())
        assertEquals(Calibration.Source.GENERIC, CalibrationStore.resolveFor(app, mac)!!.source)
    }
}
