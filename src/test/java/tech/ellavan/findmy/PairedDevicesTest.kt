/*
 * Robolectric tests that pin down how paired Bluetooth devices are labelled, listed and checked
 * for live connections. Every test shares one application context and its shadowed Bluetooth
 * manager and adapter. device() registers a remote device whose shadow reports a chosen name and
 * transport type, and proxy() answers profile queries with one connected address, so PairedDevices
 * sees the platform objects it expects.
 */
package tech.ellavan.findmy

import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class PairedDevicesTest {

    private val app: Context = RuntimeEnvironment.getApplication()
    private val manager = app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    private val adapter = manager.adapter

    /**
     * getRemoteDevice hands back the adapter's device for the MAC; the shadow then sets the name,
     * which may be null, and the type that list() later reads.
     */
    private fun device(mac: String, name: String?, type: Int) = adapter.getRemoteDevice(mac).also {
        shadowOf(it).setName(name)
        shadowOf(it).setType(type)
    }

    /**
     * A profile proxy, as the Bluetooth stack hands one to a ServiceListener, listing [mac] as connected.
     * Equal only to itself, so closeProfileProxy accepts it and fires onServiceDisconnected as the platform does.
     */
    private fun proxy(mac: String) = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(BluetoothProfile::class.java)) { self, m, args ->
        when (m.name) {
            "getConnectedDevices" -> listOf(adapter.getRemoteDevice(mac))
            "equals" -> self === args[0]
            "hashCode" -> System.identityHashCode(self)
            else -> null
        }
    } as BluetoothProfile

    /**
     * The label is trimmed on write, and the address matches in either letter case. A label that
     * is blank after trimming removes the entry, so label() then returns null.
     */
    @Test
    fun labelsAreTrimmedAndBlankClears() {
        PairedDevices.setLabel(app, "aa:bb:cc:dd:ee:03", "  Car  ")
        assertEquals("Car", PairedDevices.label(app, "AA:BB:CC:DD:EE:03"))
        PairedDevices.setLabel(app, "AA:BB:CC:DD:EE:03", " ")
        assertNull(PairedDevices.label(app, "aa:bb:cc:dd:ee:03"))
    }

    @Test
    fun bondedDevicesListConnectedFirstThenByTitle() {
        // The four devices cover LE, dual, classic and unknown transports. The last has no name,
        // so its title can only come from the "Car" label.
        val zed = device("00:00:00:00:00:01", "Zed", BluetoothDevice.DEVICE_TYPE_LE)
        val buds = device("00:00:00:00:00:02", "Buds", BluetoothDevice.DEVICE_TYPE_DUAL)
        val budsToo = device("00:00:00:00:00:03", "buds", BluetoothDevice.DEVICE_TYPE_CLASSIC)
        val car = device("00:00:00:00:00:04", null, BluetoothDevice.DEVICE_TYPE_UNKNOWN)
        shadowOf(buds).setBluetoothClass(BluetoothClass(BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES))
        PairedDevices.setLabel(app, car.address, "Car")
        // The bonded set is handed over out of order, so any ordering in the result must come from
        // list() itself.
        shadowOf(adapter).setBondedDevices(setOf(budsToo, car, buds, zed))

        // Only ...:01 (Zed) is passed as connected, so it leads even though it sorts last by name.
        // The rest follow by title ignoring case: buds, buds, car.
        val entries = PairedDevices.list(app, adapter, setOf("00:00:00:00:00:01"))
        assertEquals(listOf("zed", "buds", "buds", "car"), entries.map { it.title().lowercase() })
        assertEquals(listOf(true, false, false, false), entries.map { it.connected })
        // Keying on the address's last character lets the "1234" checks follow creation order
        // whatever order list() returned.
        val byAddress = entries.associateBy { it.address.last() }
        assertEquals(listOf("LE", "dual", "classic", "unknown"), "1234".map { byAddress.getValue(it).transport })
        // Only "Buds" and "buds" collide, because their names differ just by case; Zed and the
        // labelled car stay false.
        assertEquals(listOf(false, true, true, false), "1234".map { byAddress.getValue(it).nameCollides })
        // The subtitle joins the device-class name, the transport and the address with middle
        // dots.
        assertEquals("Headphones · dual · 00:00:00:00:00:02", byAddress.getValue('2').subtitle())
        assertTrue(PairedDevices.needsClassic(buds))
        assertFalse(PairedDevices.needsClassic(zed))
        // A null adapter yields an empty list rather than an error.
        assertTrue(PairedDevices.list(app, null, emptySet()).isEmpty())
    }

    @Test
    fun connectedDevicesComeFromGattAndBothProxiesOnce() {
        val results = mutableListOf<Set<String>>()
        shadowOf(adapter).setEnabled(false)
        // With the adapter disabled the callback still fires, exactly once, with an empty set.
        PairedDevices.queryConnected(app, adapter) { results += it }
        assertEquals(listOf(emptySet<String>()), results)

        shadowOf(adapter).setEnabled(true)
        // One device comes from GATT and one from each of the A2DP and HEADSET proxies; the result
        // must merge all three.
        shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED,
            adapter.getRemoteDevice("00:00:00:00:00:0A"))
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, proxy("00:00:00:00:00:0B"))
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, proxy("00:00:00:00:00:0C"))
        results.clear()
        PairedDevices.queryConnected(app, adapter) { results += it }
        // A single callback carries the union, so results arrive only after both proxies have
        // answered.
        assertEquals(listOf(setOf("00:00:00:00:00:0A", "00:00:00:00:00:0B", "00:00:00:00:00:0C")), results)
    }
}
