/*
 * Drives CalibrationActivity by index into its screen's column, with scan permissions and the
 * adapter state set on Robolectric shadows. A capture is fed by calling the single registered
 * ScanCallback directly and then advancing the main looper past the capture window, so it ends
 * within one feed call. Saved points go through CalibrationStore, and the picker also reads
 * HuntState's heard devices, which is why that shared state is reset after every test.
 */
package tech.ellavan.findmy

import android.Manifest
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The calibration screen: picker, walk, capture, custom distance and save. */
@RunWith(RobolectricTestRunner::class)
class CalibrationActivityTest {

    private val app: Context = RuntimeEnvironment.getApplication()
    private val mac = "AA:BB:CC:DD:EE:FF"
    private val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

    @After
    fun clearHuntState() {
        // Starts an empty hunt and empties the nearby rows so one test's hunt state does not reach
        // the next.
        HuntState.beginHunt(Target())
        HuntState.clearNearby()
    }

    /**
     * The defaults open a known device directly. Passing nulls for both opens the device picker
     * instead, as the first test does.
     */
    private fun open(address: String? = mac, title: String? = "Keys"): CalibrationActivity {
        val activity = Robolectric.buildActivity(
            CalibrationActivity::class.java, CalibrationActivity.intent(app, address, title),
        ).setup().get()
        // Idles so the walk text or the picker dialog is in place before the caller reads it.
        idle()
        return activity
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    // Children of the screen's column: title, heading, body, liveLine, primary, secondary, finish, points.
    private fun CalibrationActivity.child(i: Int): View =
        ((findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ScrollView).getChildAt(0) as LinearLayout)
            .getChildAt(i)
    private fun CalibrationActivity.text(i: Int) = (child(i) as TextView).text.toString()
    private fun CalibrationActivity.click(i: Int) { (child(i) as Button).performClick(); idle() }

    private fun readyToScan() {
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        // A capture needs both the runtime scan permission and an enabled adapter.
        // captureAsksForPermissionThenNeedsBluetoothOn covers each of them missing in turn.
        shadowOf(adapter).setEnabled(true)
    }

    private fun scanCallbacks(): Set<ScanCallback> = shadowOf(adapter.bluetoothLeScanner).scanCallbacks

    /** Feeds the running capture [rssis] from [from] and lets its 6 s pass. */
    private fun feed(rssis: List<Int>, from: String = mac) {
        // single() also asserts that exactly one scan is registered at this point.
        val callback = scanCallbacks().single()
        val device = adapter.getRemoteDevice(from)
        // This constructor carries no scan record, so only the device and the RSSI reach the
        // capture.
        rssis.forEach { callback.onScanResult(0, ScanResult(device, null, it, 0L)) }
        // The extra 400 ms past the capture window makes sure its ending timer has fired.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6400))
    }

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun pickerListsPairedAndHeardDevicesAndOpensTheChosenOne() {
        readyToScan()
        val paired = adapter.getRemoteDevice("11:22:33:44:55:66")
        shadowOf(paired).setName("Buds")
        shadowOf(adapter).setBondedDevices(setOf(paired))
        HuntState.recordHeard(HuntState.Sighting(mac, "Tag", -70, 1000L, classic = false))
        CalibrationStore.save(app, mac, listOf(Calibration.Point(1.0, -60.0), Calibration.Point(10.0, -80.0)))

        val activity = open(address = null, title = null)
        val list = latestDialog().listView
        // A paired device row shows only "paired". A heard device row shows its last RSSI and,
        // once points are saved, the fitted path loss. Here 1 m at -60 and 10 m at -80 drop 20 dB
        // over one decade, so n = 20 / 10 = 2.00.
        assertEquals("Buds\n11:22:33:44:55:66 · paired", list.adapter.getItem(0).toString())
        assertEquals("Tag\n$mac · heard -70 dBm\n✓ calibrated (n = 2.00)", list.adapter.getItem(1).toString())

        list.performItemClick(list.getChildAt(1), 1, list.adapter.getItemId(1))
        idle()
        // Two saved points: the walk resumes at the third rung and lists them.
        assertEquals("Now walk to 20 ft", activity.text(1))
        // 3.3 ft is the saved 1 m point shown in feet (1 m ≈ 3.28 ft).
        assertTrue(activity.text(7), activity.text(7).startsWith("MEASURED\n  3.3 ft"))
    }

    @Test
    fun walkOpensAtTheFirstRungInTheStoredUnits() {
        var activity = open()
        // Feet are the default unit, so the first rung reads 5.0 ft. After switching to metres the
        // same rung reads 1.5 m, since 5 ft = 1.524 m.
        assertEquals("Stand 5.0 ft from Keys", activity.text(1))
        assertEquals("CAPTURE AT 5.0 FT", activity.text(4))
        assertEquals("No measurements yet.", activity.text(7))

        CalibrationStore.setUseFeet(app, false)
        activity = open()
        assertEquals("Stand 1.5 m from Keys", activity.text(1))
    }

    @Test
    fun captureTakesTheMedianOfTheDevicesPacketsAndAdvances() {
        readyToScan()
        val activity = open()
        activity.click(4)
        assertEquals("Hold still…", activity.text(1))
        // Another device's packets are not counted.
        feed(listOf(-40, -40, -40), from = "01:02:03:04:05:06")
        activity.click(5) // Cancel
        assertTrue(scanCallbacks().isEmpty())

        activity.click(4)
        // Sorted, the readings are -70, -66, -65, -64, -62, -61. With an even count the median
        // averages the middle pair, (-65 + -64) / 2 = -64.5, which is the value listed at 5.0 ft.
        feed(listOf(-70, -62, -65, -66, -64, -61))
        assertTrue(scanCallbacks().isEmpty())
        assertEquals("Now walk to 10 ft", activity.text(1))
        assertTrue(activity.text(7), activity.text(7).startsWith("MEASURED\n  5.0 ft    -64.5 dBm"))

        // Too few packets: the point is refused and the distance can be skipped.
        activity.click(4)
        // Three packets are refused while six are accepted. The dialog's negative button moves to
        // the next rung without storing a point.
        feed(listOf(-70, -71, -72))
        val dialog = latestDialog()
        assertEquals("Not enough packets", titleOf(dialog))
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals("Now walk to 20 ft", activity.text(1))
        // Only one point exists, so the list asks for one more distance.
        assertTrue(activity.text(7).contains("One more distance"))
    }

    @Test
    fun captureAsksForPermissionThenNeedsBluetoothOn() {
        val activity = open()
        activity.click(4)
        // Without granted permissions, the first press requests BLUETOOTH_SCAN instead of starting
        // a scan.
        assertTrue(shadowOf(activity).lastRequestedPermission.requestedPermissions
            .contains(Manifest.permission.BLUETOOTH_SCAN))

        readyToScan()
        shadowOf(adapter).setEnabled(false)
        activity.click(4)
        assertEquals("Turn Bluetooth on first", ShadowToast.getTextOfLatestToast())
        assertTrue(scanCallbacks().isEmpty())
    }

    @Test
    fun customDistanceCapturesThereAndRejectsNonDistances() {
        readyToScan()
        val activity = open()
        fun enter(value: String) {
            // While no capture runs, the secondary button opens the custom-distance dialog. During
            // a capture the same button cancels it.
            activity.click(5)
            val dialog = latestDialog()
            dialog.findViewById<ViewGroup>(androidx.appcompat.R.id.custom)!!.let {
                ((it.getChildAt(0) as ViewGroup).getChildAt(0) as EditText).setText(value)
            }
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            idle()
        }
        enter("")
        // Both an empty entry and "-3" start no scan. "3" is read in the stored unit, feet, so
        // that point is listed as 3.0 ft.
        assertEquals("That is not a distance", ShadowToast.getTextOfLatestToast())
        enter("-3")
        assertTrue(scanCallbacks().isEmpty())

        enter("3")
        feed(List(6) { -60 })
        assertTrue(activity.text(7).startsWith("MEASURED\n  3.0 ft"))
    }

    @Test
    fun saveStoresThePointsAndDeleteRemovesThem() {
        readyToScan()
        var activity = open()
        activity.click(4); feed(List(6) { -60 })
        activity.click(4); feed(List(6) { -70 })
        // With two points, the save button shows the point count.
        assertEquals("SAVE CALIBRATION (2 points)", activity.text(6))
        activity.click(6)
        var dialog = latestDialog()
        assertEquals("Calibrated", titleOf(dialog))
        val message = dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()
        // The fit summary opens the message. With only this device stored, the device count reads
        // 1.
        assertTrue(message, message.startsWith("Calibrated from 2 points") && message.contains("1 device now feed"))
        assertEquals(2, CalibrationStore.pointsFor(app, mac).size)

        // The neutral button deletes this device's stored points and finishes the screen.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        idle()
        assertTrue(CalibrationStore.pointsFor(app, mac).isEmpty())
        assertTrue(activity.isFinishing)

        // A signal that grows with distance is saved but marked unusable.
        activity = open()
        // -80 at 5 ft and then -60 at 10 ft is a signal that rises with distance. The points are
        // still stored, but the dialog title marks them unusable.
        activity.click(4); feed(List(6) { -80 })
        activity.click(4); feed(List(6) { -60 })
        activity.click(6)
        dialog = latestDialog()
        assertEquals("Saved, but not usable", titleOf(dialog))
        assertEquals(2, CalibrationStore.pointsFor(app, mac).size)
    }
}
