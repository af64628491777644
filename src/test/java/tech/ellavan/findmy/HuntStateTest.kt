/*
 * Checks HuntState, a shared object, through its record and lifecycle calls while counting
 * listener calls. Notifications are posted to the main looper rather than made inline, so counts
 * change only after idle(), and the listener asserts that it runs there. tearDown removes the
 * listener and resets the hunt, nearby rows and calibration so state does not leak between tests.
 */
package tech.ellavan.findmy

import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HuntStateTest {

    private var notified = 0
    /**
     * Fails the test if a notification is delivered on any thread other than the main one.
     */
    private val listener: () -> Unit = {
        assertSame(Looper.getMainLooper(), Looper.myLooper())
        notified++
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun seen(address: String, name: String?, rssi: Int?, at: Long) =
        HuntState.Sighting(address, name, rssi, at, classic = false)

    @After
    fun tearDown() {
        HuntState.removeListener(listener)
        HuntState.beginHunt(Target())
        HuntState.clearNearby()
        HuntState.setCalibration(null)
    }

    @Test
    fun huntRecordsHitsAndNotifiesOnTheMainThread() {
        // This hit comes before the listener exists. Idling now delivers its notification
        // uncounted.
        HuntState.recordHit(seen("AA:BB:CC:DD:EE:FF", "Old", -50, 1))
        idle()
        HuntState.addListener(listener)
        HuntState.beginHunt(Target(name = "keys"))
        assertTrue(HuntState.hunting)
        assertFalse(HuntState.found)
        assertNull(HuntState.hit)
        assertEquals("Scanning…", HuntState.status)
        // beginHunt's notification is queued, not delivered inline.
        assertEquals(0, notified)
        idle()
        assertEquals(1, notified)

        HuntState.recordHit(seen("AA:BB:CC:DD:EE:FF", "keys", -70, 1000))
        HuntState.recordHit(seen("AA:BB:CC:DD:EE:FF", "keys", -60, 1500))
        HuntState.recordHit(seen("AA:BB:CC:DD:EE:FF", "keys", -75, 2000))
        // A hit without an RSSI still becomes the current hit. It does not join the track and does
        // not change the best value, -60 from the three readings.
        HuntState.recordHit(seen("AA:BB:CC:DD:EE:FF", "keys", null, 2500))
        assertTrue(HuntState.found)
        assertEquals(-60, HuntState.bestRssi)
        assertNull(HuntState.hit!!.rssi)
        assertEquals(3, HuntState.track.size)
        idle()
        // One notification for beginHunt plus one per hit: 1 + 4 = 5.
        assertEquals(5, notified)

        HuntState.setAlarming(true, null)
        HuntState.setAlarming(true, null)
        assertTrue(HuntState.alarming)
        // The four calls of setAlarming twice, endHunt and acknowledge add three notifications in
        // all, 5 → 8. The best RSSI outlives the end of the hunt.
        HuntState.endHunt("Stopped")
        assertFalse(HuntState.alarming)
        assertEquals(-60, HuntState.bestRssi)
        HuntState.acknowledge()
        assertEquals("Found it — hunt ended", HuntState.status)
        idle()
        assertEquals(8, notified)
    }

    @Test
    fun heardKeepsNamesCapsAddressesAndThrottlesNotifies() {
        HuntState.beginHunt(Target())
        idle()
        HuntState.addListener(listener)
        val base = 1_000_000_000L
        HuntState.recordHeard(seen("00:00:00:00:00:01", "Tag", -70, base))
        HuntState.recordHeard(seen("00:00:00:00:00:01", null, -65, base + 300))
        HuntState.recordHeard(seen("00:00:00:00:00:01", "", -64, base + 600))
        // A null or empty name does not replace a known one, while the RSSI follows the newest
        // sighting.
        assertEquals("Tag", HuntState.heard["00:00:00:00:00:01"]!!.name)
        assertEquals(-64, HuntState.heard["00:00:00:00:00:01"]!!.rssi)
        idle()
        // Three sightings 300 ms apart produce only two notifications.
        assertEquals(2, notified)

        // i runs 2..401 and is written into the last two octets, so 400 new addresses are offered
        // on top of address 01. The list stops at 400 entries, so the last one, 401 = 0x0191, is
        // not kept.
        for (i in 2..401) HuntState.recordHeard(seen("00:00:00:00:%02X:%02X".format(i / 256, i % 256), null, -80, base))
        assertEquals(400, HuntState.heard.size)
        assertFalse(HuntState.heard.containsKey("00:00:00:00:01:91"))
        HuntState.recordHeard(seen("00:00:00:00:00:01", null, -50, base + 700))
        // A known address still updates while the list is full.
        assertEquals(-50, HuntState.heard["00:00:00:00:00:01"]!!.rssi)
        // Every call counts as an advert, whether its address is kept or not: 3 + 400 + 1 = 404.
        assertEquals(404L, HuntState.advertCount)
    }

    @Test
    fun nearbyRowsGainNamesAndKeepThem() {
        HuntState.recordNearby(seen("00:00:00:00:00:09", null, -80, 1))
        HuntState.recordNearby(seen("00:00:00:00:00:09", "Watch", -75, 2))
        HuntState.recordNearby(seen("00:00:00:00:00:09", null, -70, 3))
        // The name learned from the second sighting survives the nameless third, while the RSSI
        // and the time move to the newest sighting.
        assertEquals(HuntState.Sighting("00:00:00:00:00:09", "Watch", -70, 3, false), HuntState.nearby["00:00:00:00:00:09"])
        HuntState.clearNearby()
        assertTrue(HuntState.nearby.isEmpty())
    }

    @Test
    fun rangeUsesTheCalibrationAndTheHitsAdvert() {
        assertNotEquals(HuntState.proximityLabel(-40), HuntState.proximityLabel(-95))
        // With no calibration set, the range estimate uses the generic model.
        assertEquals(Calibration.metresFor(-80, null), HuntState.approxMetres(-80), 1e-9)
        val fit = Calibration.fit(listOf(Calibration.Point(1.0, -60.0), Calibration.Point(10.0, -80.0)))
        HuntState.setCalibration(fit)
        assertEquals(10.0, HuntState.approxMetres(-80), 1e-9)

        // The hit's decoded advert carries the TX power that advertisedTxPower reports.
        HuntState.recordHit(HuntState.Sighting("AA", null, -60, 1, false, BleDecode.Advert(txPower = -8)))
        assertEquals(-8, HuntState.advertisedTxPower())
    }
}
