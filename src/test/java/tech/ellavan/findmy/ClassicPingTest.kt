/*
 * Drives ClassicPing's SDP page test. The helper sets the shadow device's fetchUuidsWithSdp
 * result, and replies arrive as ACTION_UUID broadcasts to this package. Every outcome, answered or
 * failed, is appended to results, so assertions read the latest entry, and isRunning must be false
 * again after each outcome.
 */
package tech.ellavan.findmy

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.ParcelUuid
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ClassicPingTest {

    private val app: Context = RuntimeEnvironment.getApplication()
    private val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    private val mac = "AA:BB:CC:DD:EE:02"
    private val results = mutableListOf<ClassicPing.Result>()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun start(address: String = mac, sdpStarts: Boolean = true) {
        // The SDP result is set on the upper-case mac whatever address is passed, so a lower-case
        // form of that address still reaches the prepared device.
        shadowOf(adapter.getRemoteDevice(mac)).setFetchUuidsWithSdpResult(sdpStarts)
        ClassicPing.start(app, adapter, address) { results += it }
    }

    private fun reply(from: String, vararg uuids: ParcelUuid) {
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_UUID)
            .setPackage(app.packageName)
            .putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice(from))
            .putExtra(BluetoothDevice.EXTRA_UUID, uuids))
        idle()
    }

    @Test
    fun pagedDeviceAnswersWithItsRecords() {
        start(mac.lowercase())
        assertTrue(ClassicPing.isRunning())
        // A reply from another device is ignored and adds no result.
        reply("11:22:33:44:55:66", ParcelUuid.fromString("0000110B-0000-1000-8000-00805F9B34FB"))
        assertTrue(results.isEmpty())
        reply(mac, ParcelUuid.fromString("0000110B-0000-1000-8000-00805F9B34FB"),
            ParcelUuid.fromString("0000111E-0000-1000-8000-00805F9B34FB"))
        val r = results.single()
        assertTrue(r.answered)
        assertEquals(2, r.records)
        assertEquals(mac, r.address)
        // The test clock has not moved, so the elapsed time reads 0.0 s.
        assertTrue(r.note, r.note.startsWith("Answered in 0.0 s with 2 service records."))
        assertFalse(ClassicPing.isRunning())
    }

    @Test
    fun emptyRefusedSilentBusyAndBadPagesFail() {
        start()
        reply(mac)
        assertEquals(0, results.last().records)
        assertTrue(results.last().note.contains("no service records"))

        start(sdpStarts = false)
        assertTrue(results.last().note.startsWith("Android refused to start the SDP query"))

        start()
        // A second start while one is pending reports busy at once. The first keeps waiting and
        // times out after 14 s of looper time.
        start()
        assertEquals("A page test is already running.", results.last().note)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14))
        assertTrue(results.last().note.startsWith("No answer in 14 s."))
        assertEquals(14_000L, results.last().elapsedMs)
        // A reply after the timeout adds nothing. The four results are the empty reply, the
        // refused query, the busy notice and the timeout.
        reply(mac, ParcelUuid.fromString("0000110B-0000-1000-8000-00805F9B34FB"))
        assertEquals(4, results.size)
        assertFalse(results.any { it.answered })

        ClassicPing.start(app, adapter, "nope") { results += it }
        assertEquals("Not a usable Bluetooth address.", results.last().note)
        // A malformed address and a missing adapter both fail with the same note before any query
        // starts.
        ClassicPing.start(app, null, mac) { results += it }
        assertEquals("Not a usable Bluetooth address.", results.last().note)
        assertFalse(ClassicPing.isRunning())
    }
}
