/*
 * Drives GattProbe against Robolectric's shadow BluetoothGatt. Each test registers discoverable
 * services with readable values and a link RSSI, triggers the connection, and lets the main looper
 * run discovery and the reads. Each step arrives through the callback into updates, and the last
 * one holds the final result or an error. After the probe ends, isRunning is false and the GATT
 * connection is closed.
 */
package tech.ellavan.findmy

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class GattProbeTest {

    private val app: Context = RuntimeEnvironment.getApplication()
    private val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    private val mac = "AA:BB:CC:DD:EE:01"
    private val updates = mutableListOf<GattProbe.Result>()

    @After
    fun cancel() = GattProbe.cancel()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun start(address: String = mac) = GattProbe.start(app, adapter, address) { updates += it }
    /**
     * The probe's connection is the most recent BluetoothGatt this shadow device has handed out.
     */
    private fun gatt() = shadowOf(adapter.getRemoteDevice(mac)).bluetoothGatts.last()

    /**
     * The characteristic value setter is deprecated, hence the suppression. Values are set before
     * discovery so the probe's reads return them.
     */
    @Suppress("DEPRECATION")
    private fun service(uuid16: Int, vararg values: Pair<Int, ByteArray>) =
        BluetoothGattService(BleDecodeTest.uuid16(uuid16), BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
            values.forEach { (id, value) ->
                addCharacteristic(BluetoothGattCharacteristic(BleDecodeTest.uuid16(id),
                    BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ)
                    .apply { setValue(value) })
            }
        }

    @Test
    fun probeReadsIdentityBatteryAndLinkRssi() {
        start()
        assertTrue(GattProbe.isRunning)
        val gatt = shadowOf(gatt())
        gatt.addDiscoverableService(service(0x180A,
            0x2A29 to "Acme\u0000\u0000".toByteArray(), 0x2A24 to "X1".toByteArray(), 0x2A26 to " ".toByteArray()))
        gatt.addDiscoverableService(service(0x180F, 0x2A19 to byteArrayOf(80)))
        gatt.setRssi(-48)
        gatt.notifyConnection(mac)
        idle()

        assertTrue(updates.first().running)
        val last = updates.last()
        assertFalse(last.running)
        assertNull(last.error)
        assertEquals(2, last.services.size)
        assertNull(last.firmware)
        // The summary joins manufacturer, model, battery and link RSSI with " · " and leaves out
        // the missing firmware.
        assertEquals("Acme · model X1 · battery 80% · -48 dBm on link", last.summary())
        assertFalse(GattProbe.isRunning)
        assertTrue(gatt.isClosed)
    }

    @Test
    fun errorsReportAndCancelStops() {
        start()
        start()
        assertEquals("A probe is already running", updates.last().error)
        // A disconnect with status 133 ends the probe with an error that quotes that status.
        shadowOf(adapter.getRemoteDevice(mac)).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED)
        idle()
        assertTrue(updates.last().error!!.startsWith("Could not connect (GATT 133"))
        assertFalse(GattProbe.isRunning)

        start("not an address")
        assertEquals("Not a connectable address", updates.last().error)
        GattProbe.start(app, null, mac) { updates += it }
        assertEquals("Bluetooth unavailable", updates.last().summary())

        start()
        // 21 s of looper time runs past the probe's 20 s timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21))
        assertEquals("Timed out after 20s", updates.last().error)
        assertFalse(GattProbe.isRunning)

        start()
        // cancel closes the connection even though connecting never completed.
        GattProbe.cancel()
        assertFalse(GattProbe.isRunning)
        assertTrue(shadowOf(gatt()).isClosed)
    }
}
