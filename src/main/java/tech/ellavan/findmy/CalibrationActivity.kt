/*
 * Runs a guided path-loss calibration for one Bluetooth LE device. The device comes from the
 * launching intent, or from a picker built from bonded devices and HuntState's heard and nearby
 * entries. render() then draws the current step of a distance ladder, indexed by rung. Each
 * capture runs an unfiltered low-latency scan for CAPTURE_MS and gathers RSSI values for the
 * chosen address into samples under a lock, while the tick runnable on the main looper updates the
 * live line and ends the capture. finishCapture turns the samples into a median point,
 * Calibration.fit is recomputed from the points on every render, and saveAndFinish hands the
 * points to CalibrationStore.
 */
package tech.ellavan.findmy

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import java.util.Locale

/**
 * Walks you through measuring this building's path loss, then fits it.
 *
 * The user stands at set distances from a device, taps capture, holds still and
 * waits a few seconds while packets arrive, and moves on. Each capture takes a median
 * rather than a mean, so a single stray packet cannot drag the whole point with it.
 *
 * Two distances are enough to produce a fit. Saving becomes possible from then on,
 * but the walk can go on to further distances to make the answer firmer.
 */
class CalibrationActivity : AppCompatActivity() {

    private lateinit var root: LinearLayout
    /**
     * These views are created once in buildUi, which must run before any render call. render and
     * renderPoints rewrite their text, visibility and click listeners on every state change
     * instead of switching between separate screens.
     */
    private lateinit var heading: TextView
    private lateinit var body: TextView
    private lateinit var liveLine: TextView
    private lateinit var primary: Button
    private lateinit var secondary: Button
    private lateinit var pointsView: TextView
    private lateinit var finishButton: Button

    /**
     * Upper-cased MAC of the device being calibrated. It stays null until one is chosen, and
     * render returns early while it is null.
     */
    private var address: String? = null
    /**
     * First line of the picker label, the intent's title, or the address, in that order of
     * preference. It is used in the first-step heading.
     */
    private var deviceTitle: String = ""
    /**
     * Loaded from CalibrationStore for the chosen address, so its size also gives the rung to
     * resume from.
     */
    private val points = mutableListOf<Calibration.Point>()

    private var rung = 0 // index into LADDER_FEET for the point being captured
    /**
     * Set only after all the checks in startCapture pass. While it is true, render shows the
     * hold-still screen and tick keeps rescheduling itself.
     */
    private var capturing = false
    private var capturedAt = 0.0      // metres, for the in-progress capture only
    /**
     * Filled by scanCallback and read by tick and finishCapture, each inside
     * synchronized(samples).
     */
    private val samples = mutableListOf<Int>()
    /**
     * Wall-clock deadline in milliseconds. tick compares it with System.currentTimeMillis on each
     * run.
     */
    private var captureEndsAt = 0L

    /**
     * Bound to the main looper, so tick runs on the UI thread and can write to liveLine directly.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Registered as a field initializer, before the activity starts. The result only re-renders,
     * whatever was granted, so the user has to press capture again afterwards.
     */
    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { render() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        BleDecode.warmUp(this)

        setContentView(buildUi())

        // Upper-casing with Locale.US gives the same form the picker uses for bonded devices, so
        // store lookups by address agree.
        address = intent.getStringExtra(EXTRA_ADDRESS)?.uppercase(Locale.US)
        deviceTitle = intent.getStringExtra(EXTRA_TITLE) ?: address ?: ""

        val mac = address
        if (mac != null) {
            points.addAll(CalibrationStore.pointsFor(this, mac))
        }
        // Continue a partially-done calibration rather than starting again.
        rung = points.size

        // Without an address render would draw nothing, so the picker has to run first.
        if (mac == null) showPicker() else render()
    }

    override fun onStop() {
        super.onStop()
        // A capture is abandoned when the activity leaves the foreground. Its samples are
        // discarded, not saved as a point, and the screen goes back to the walk.
        stopCapture()
        // Re-rendering after the capture is dropped puts the walk screen back for when the
        // activity returns.
        render()
    }

    override fun onDestroy() {
        super.onDestroy()
        // stopCapture does nothing when no capture is running. removeCallbacksAndMessages(null)
        // then drops any tick still queued on the handler.
        stopCapture()
        handler.removeCallbacksAndMessages(null)
    }

    // ---- ui -------------------------------------------------------------------------

    private fun buildUi(): View {
        // The whole layout is built in code: a padded vertical column inside a ScrollView, so a
        // long list of points can scroll.
        val column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(24), dp(20), dp(28))
        }
        root = column

        column.addView(TextView(this).apply {
            text = "CALIBRATE"
            textSize = 26f
            letterSpacing = 0.18f
            setTextColor(ContextCompat.getColor(this@CalibrationActivity, R.color.brand))
        })

        heading = TextView(this).apply { textSize = 20f; setPadding(0, dp(14), 0, dp(6)) }
        body = TextView(this).apply {
            textSize = 14f
            alpha = 0.85f
        }

        liveLine = TextView(this).apply {
            textSize = 15f
            typeface = Typeface.MONOSPACE
            setPadding(0, dp(14), 0, dp(6))
        }

        primary = Button(this).apply { textSize = 18f }
        secondary = Button(this).apply { textSize = 14f }
        finishButton = Button(this).apply {
            textSize = 15f
            setBackgroundColor(Color.parseColor("#1B7F3B"))
            setTextColor(Color.WHITE)
        }

        pointsView = TextView(this).apply {
            textSize = 12f
            typeface = Typeface.MONOSPACE
            alpha = 0.8f
            setPadding(0, dp(18), 0, 0)
        }

        column.addView(heading)
        column.addView(body)
        column.addView(liveLine)
        // The primary button has a fixed 66dp height, while the other two buttons wrap their
        // content.
        column.addView(primary, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, dp(66),
        ).apply { topMargin = dp(10) })
        column.addView(secondary, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply { topMargin = dp(8) })
        column.addView(finishButton, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply { topMargin = dp(8) })
        column.addView(pointsView)

        return ScrollView(this).apply { addView(column) }
    }

    // ---- device selection -----------------------------------------------------------

    private fun showPicker() {
        // Pairs the address used for selection with the two-line text shown in the list.
        data class Candidate(val address: String, val label: String)

        // Paired devices first, then ones heard nearby that are not already listed.
        val candidates = LinkedHashMap<String, Candidate>()
        // Bonded devices and their names are read only with connect permission. runCatching turns
        // a failure into an empty list.
        if (hasConnect()) {
            val bonded = runCatching { adapter()?.bondedDevices }.getOrNull().orEmpty()
            for (device in bonded) {
                val mac = device.address.uppercase(Locale.US)
                // Label precedence is the stored PairedDevices label, then the system name unless
                // it is blank, then "(no name)".
                val friendly = PairedDevices.label(this, mac)
                    ?: runCatching { device.name }.getOrNull()?.ifBlank { null }
                    ?: "(no name)"
                // Line one holds the name and line two the MAC. deviceTitle later keeps only the
                // text before the newline.
                candidates[mac] = Candidate(mac, "$friendly\n$mac · paired")
            }
        }
        // LinkedHashMap keeps insertion order, so paired devices are listed first. The containsKey
        // check stops heard or nearby entries from replacing one already added.
        for (s in (HuntState.heard.values + HuntState.nearby.values)) {
            if (!candidates.containsKey(s.address)) {
                // An entry with no RSSI is labelled "recently" instead of showing a dBm value.
                val rssi = s.rssi?.let { "$it dBm" } ?: "recently"
                candidates[s.address] = Candidate(s.address, "${s.name ?: "(no name)"}\n${s.address} · heard $rssi")
            }
        }

        // With nothing to offer, the dialog closes the activity on both OK and cancel.
        if (candidates.isEmpty()) {
            AlertDialog.Builder(this)
                .setTitle("Nothing to calibrate yet")
                .setMessage(
                    "Calibration measures a device you can already hear. Pair something, " +
                        "or run PICK FROM NEARBY on the main screen first, then come back."
                )
                .setPositiveButton("OK") { _, _ -> finish() }
                .setOnCancelListener { finish() }
                .show()
            return
        }

        val list = candidates.values.toList()
        val labels = list.map { c ->
            val known = CalibrationStore.fitFor(this, c.address)
            // The check mark and the path-loss value, to two decimals, appear only for a stored
            // fit that reports itself usable.
            val tag = if (known != null && known.usable) {
                "\n✓ calibrated (n = ${"%.2f".format(Locale.US, known.pathLoss)})"
            } else ""
            c.label + tag
        }.toTypedArray<CharSequence>()

        AlertDialog.Builder(this)
            .setTitle("Calibrate which device?")
            .setItems(labels) { _, which ->
                address = list[which].address
                deviceTitle = list[which].label.substringBefore('\n')
                points.clear()
                points.addAll(CalibrationStore.pointsFor(this, address!!))
                rung = points.size
                render()
            }
            .setNegativeButton("Cancel") { _, _ -> finish() }
            .setOnCancelListener { finish() }
            .show()
    }

    // ---- the walk -------------------------------------------------------------------

    private fun currentFeet(): Double =
        if (rung in Calibration.LADDER_FEET.indices) Calibration.LADDER_FEET[rung]
        else Calibration.LADDER_FEET.last() * 2

    /**
     * Draws one of two states, capturing or walking. In the walking state the distance comes from
     * currentFeet, which is the ladder entry at rung, or twice the last ladder entry once rung has
     * run past the ladder.
     */
    private fun render() {
        val mac = address ?: return
        val feet = CalibrationStore.useFeet(this)

        // The primary button is disabled while capturing, so a second tap cannot start another
        // scan. liveLine is left for tick to update.
        if (capturing) {
            heading.text = "Hold still…"
            body.text = "Measuring at ${fmtFeet(currentFeet(), feet)}. Keep the phone where you " +
                "would normally hold it and do not move until this finishes."
            primary.isEnabled = false
            primary.text = "CAPTURING…"
            secondary.visibility = View.VISIBLE
            secondary.text = "Cancel"
            secondary.setOnClickListener {
                stopCapture()
                render()
            }
            finishButton.visibility = View.GONE
            renderPoints()
            return
        }

        primary.isEnabled = true
        // Clears the countdown left over from the last capture.
        liveLine.text = ""

        val atFeet = currentFeet()
        heading.text = if (rung == 0) "Stand ${fmtFeet(atFeet, feet)} from $deviceTitle"
        else "Now walk to ${fmtFeet(atFeet, feet)}"

        body.text = buildString {
            append("Pace it out from the device, hold the phone naturally, then press capture. ")
            // CAPTURE_MS / 1000 is Long division, so 6000 gives "6 seconds".
            append("It listens for ").append(CAPTURE_MS / 1000)
            append(" seconds and takes the median, so a single bad packet cannot spoil the point.\n\n")
            if (rung == 0) {
                append("Two distances is enough to work. Four is noticeably better. ")
                append("You can stop after any of them.")
            } else {
                append("Doubling the distance each time is deliberate — it spreads the ")
                append("measurements evenly across what is being fitted.")
            }
        }

        primary.text = "CAPTURE AT ${fmtFeet(atFeet, feet).uppercase(Locale.US)}"
        primary.setOnClickListener { startCapture() }

        secondary.visibility = View.VISIBLE
        secondary.text = "Use a different distance…"
        secondary.setOnClickListener { promptCustomDistance() }

        // The save button appears only when the fit is non-null. Its listener is set either way,
        // but a gone button cannot be tapped.
        val fit = Calibration.fit(points)
        finishButton.visibility = if (fit != null) View.VISIBLE else View.GONE
        finishButton.text = if (fit != null) "SAVE CALIBRATION (${points.size} points)" else ""
        finishButton.setOnClickListener { saveAndFinish(mac) }

        renderPoints()
    }

    /**
     * Lists one row per point: the distance padded to 9 characters and the median RSSI. When a fit
     * exists, the row also shows the signed gap from the fit's predicted RSSI; for example, -71.0
     * measured against -65.5 predicted prints "-5.5 off fit".
     */
    private fun renderPoints() {
        val feet = CalibrationStore.useFeet(this)
        if (points.isEmpty()) {
            pointsView.text = "No measurements yet."
            return
        }
        val fit = Calibration.fit(points)
        val sb = StringBuilder("MEASURED\n")
        for (p in points) {
            sb.append("  ")
                .append(Calibration.formatDistance(p.metres, feet).padEnd(9))
                .append("%6.1f dBm".format(Locale.US, p.rssi))
            if (fit != null) {
                val off = Calibration.residualDb(p, fit)
                sb.append("   %+.1f off fit".format(Locale.US, p.rssi - Calibration.rssiAt(p.metres, fit)))
                // The warning mark uses residualDb, and it appears only when that value is over
                // 8.0 dB.
                if (off > 8.0) sb.append("  ⚠")
            }
            sb.append('\n')
        }
        if (fit != null) {
            sb.append('\n').append(fit.describe())
            // The extra advice appears only when at least two points produced an IMPLAUSIBLE fit.
            if (points.size >= 2 && fit.quality == Calibration.Quality.IMPLAUSIBLE) {
                sb.append("\n\nThat usually means the distances were not what the app thought, ")
                    .append("or the device moved. Redo the far points.")
            }
        } else {
            sb.append("\nOne more distance and this becomes a calibration.")
        }
        pointsView.text = sb.toString()
    }

    /**
     * The distance is entered in the unit chosen in CalibrationStore and converted to metres
     * before the capture. A successful custom capture still advances rung in finishCapture, like a
     * ladder capture.
     */
    private fun promptCustomDistance() {
        val feet = CalibrationStore.useFeet(this)
        val field = EditText(this).apply {
            // Number keyboard with a decimal point and no sign flag.
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            hint = if (feet) "distance in feet" else "distance in metres"
        }
        val framed = LinearLayout(this).apply {
            setPadding(dp(22), dp(8), dp(22), 0)
            addView(field, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            ))
        }
        AlertDialog.Builder(this)
            .setTitle("Capture at a measured distance")
            .setMessage("However far you actually are. Accuracy of this number is what the whole calibration rests on.")
            .setView(framed)
            .setPositiveButton("Capture") { _, _ ->
                val value = field.text.toString().toDoubleOrNull()
                // Unparsable text, zero and negative values are refused with a toast, and no
                // capture starts.
                if (value == null || value <= 0) {
                    toast("That is not a distance")
                } else {
                    startCapture(
                        if (feet) Calibration.feetToMetres(value) else value,
                    )
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Converts dp to pixels for the screen density, truncating toward zero; at density 2.625,
     * dp(20) is 52.5, which becomes 52.
     */
    private fun dp(v: Int) = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics,
    ).toInt()

    // ---- capture --------------------------------------------------------------------

    @SuppressLint("MissingPermission")
    private fun startCapture(metres: Double = Calibration.feetToMetres(currentFeet())) {
        // If permission is missing, startCapture asks for it and returns without scanning. The
        // default argument is the current rung's distance in metres.
        if (!hasScan()) {
            requestPermissions()
            return
        }
        val btAdapter = adapter()
        // A missing adapter and a disabled adapter get the same toast.
        if (btAdapter == null || !btAdapter.isEnabled) {
            toast("Turn Bluetooth on first")
            return
        }
        val scanner = btAdapter.bluetoothLeScanner
        if (scanner == null) {
            toast("No LE scanner on this phone")
            return
        }

        // State is set before startScan, so a result that arrives at once is kept, and the samples
        // from any earlier capture are cleared.
        capturedAt = metres
        samples.clear()
        capturing = true
        captureEndsAt = System.currentTimeMillis() + CAPTURE_MS

        // Low latency, aggressive matching, as many advertisements as possible and no report
        // delay, so each packet comes back as a single onScanResult.
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
            .setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT)
            .setReportDelay(0)
            .build()

        // No ScanFilter: packets are matched against the address in the callback.
        runCatching { scanner.startScan(null, settings, scanCallback) }.onFailure {
            // The return inside this inline onFailure lambda leaves startCapture, so neither tick
            // nor render runs after a failed start.
            capturing = false
            toast("Could not start scanning")
            return
        }
        // Posting tick at once starts the countdown loop. render then switches to the hold-still
        // screen.
        handler.post(tick)
        render()
    }

    @SuppressLint("MissingPermission")
    private fun stopCapture() {
        // Returns early unless a capture is running, so calls from both onStop and onDestroy are
        // harmless. Errors from stopScan are swallowed by runCatching.
        if (!capturing) return
        capturing = false
        handler.removeCallbacks(tick)
        runCatching {
            adapter()?.bluetoothLeScanner?.stopScan(scanCallback)
        }
    }

    /**
     * Called by tick once the deadline has passed.
     */
    private fun finishCapture() {
        val collected: List<Int>
        // The samples are copied under the lock before the scan stops, so a late callback cannot
        // change the list being judged.
        synchronized(samples) { collected = samples.toList() }
        stopCapture()

        val median = median(collected)
        // A point needs at least MIN_SAMPLES packets, so 5 packets leads to this dialog. "Try
        // again" repeats the same distance, and "Skip" advances rung without adding a point.
        if (median == null || collected.size < MIN_SAMPLES) {
            AlertDialog.Builder(this)
                .setTitle("Not enough packets")
                .setMessage(
                    "Only ${collected.size} advertisement${if (collected.size == 1) "" else "s"} " +
                        "arrived in ${CAPTURE_MS / 1000} seconds — too few to trust a median.\n\n" +
                        "At this distance the device may be out of range, asleep, or connected to " +
                        "something else and no longer advertising. Try again, or stop here and save " +
                        "what you have."
                )
                .setPositiveButton("Try again") { _, _ -> startCapture(capturedAt) }
                .setNegativeButton("Skip this distance") { _, _ ->
                    rung++
                    render()
                }
                .show()
            return
        }

        // Stores the median, not the mean, at the distance fixed when the capture started, then
        // moves to the next rung.
        points.add(Calibration.Point(capturedAt, median))
        rung++
        render()
        toast("Captured ${"%.0f".format(Locale.US, median)} dBm from ${collected.size} packets")
    }

    /**
     * Works on a sorted copy; an empty list gives null. An odd count gives the middle value. An
     * even count averages the two middle values, so [-70, -68, -65, -60] gives (-68 + -65) / 2 =
     * -66.5.
     */
    private fun median(values: List<Int>): Double? {
        if (values.isEmpty()) return null
        val sorted = values.sorted()
        val mid = sorted.size / 2
        return if (sorted.size % 2 == 1) sorted[mid].toDouble()
        else (sorted[mid - 1] + sorted[mid]) / 2.0
    }

    /**
     * Repeats every 200 ms until the deadline. It stops when capturing is cleared, because it then
     * returns without rescheduling itself.
     */
    private val tick = object : Runnable {
        override fun run() {
            if (!capturing) return
            // Seconds left are clamped at zero and printed rounded by %.0f.
            val left = ((captureEndsAt - System.currentTimeMillis()) / 1000.0).coerceAtLeast(0.0)
            val got: Int
            val running: Double?
            synchronized(samples) {
                got = samples.size
                running = median(samples)
            }
            val shown = if (running != null) " · median ${"%.0f".format(Locale.US, running)} dBm" else ""
            liveLine.text = "%.0fs left · %d packets%s".format(Locale.US, left, got, shown)
            // A fresh clock reading decides between ending the capture and scheduling the next
            // tick.
            if (System.currentTimeMillis() >= captureEndsAt) {
                finishCapture()
            } else {
                handler.postDelayed(this, 200)
            }
        }
    }

    /**
     * The scan has no filter, so every advertisement arrives here. Only those whose address
     * matches, ignoring case, are added as samples.
     */
    private val scanCallback = object : ScanCallback() {
        @SuppressLint("MissingPermission")
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // A result with no device is dropped.
            val device = result.device ?: return
            if (!device.address.equals(address, ignoreCase = true)) return
            synchronized(samples) { samples.add(result.rssi) }
        }

        override fun onBatchScanResults(results: MutableList<ScanResult>) {
            // Batched results go through the same address check one at a time.
            for (r in results) onScanResult(0, r)
        }

        override fun onScanFailed(errorCode: Int) {
            // capturing is cleared straight away, so the next tick stops rescheduling itself. The
            // toast and re-render are posted to the UI thread.
            capturing = false
            runOnUiThread {
                toast("Scan failed ($errorCode)")
                render()
            }
        }
    }

    /**
     * The fit is recomputed, but it is the points that are saved. The dialog then shows whether
     * the resulting fit is usable.
     */
    private fun saveAndFinish(addr: String) {
        val fit = Calibration.fit(points)
        if (fit == null) {
            toast("Need at least two different distances")
            return
        }
        CalibrationStore.save(this, addr, points)
        // Read after saving, so the count includes this save.
        val total = CalibrationStore.calibratedCount(this)

        AlertDialog.Builder(this)
            .setTitle(if (fit.usable) "Calibrated" else "Saved, but not usable")
            .setMessage(
                buildString {
                    append(fit.describe()).append("\n\n")
                    if (fit.usable) {
                        append("Every device you have not calibrated will now borrow this ")
                        append("building's path loss instead of the generic guess — ")
                        append("$total device${if (total == 1) "" else "s"} now feed that average.")
                    } else {
                        append("It will not be used for distance. Redo the far measurements ")
                        append("when you can.")
                    }
                },
            )
            .setPositiveButton("Done") { _, _ -> finish() }
            .setNeutralButton("Delete this calibration") { _, _ ->
                CalibrationStore.clear(this, addr)
                finish()
            }
            .show()
    }

    /**
     * Ladder values are in feet. They are converted to metres so formatDistance can print them in
     * whichever unit asFeet selects.
     */
    private fun fmtFeet(feet: Double, asFeet: Boolean) =
        Calibration.formatDistance(Calibration.feetToMetres(feet), asFeet)

    // ---- permissions / misc ---------------------------------------------------------

    private fun adapter(): BluetoothAdapter? =
        (getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

    private fun hasScan(): Boolean {
        // From Android S the scan needs BLUETOOTH_SCAN; before that, LE scanning needs fine
        // location.
        val perm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Manifest.permission.BLUETOOTH_SCAN
        else Manifest.permission.ACCESS_FINE_LOCATION
        return ContextCompat.checkSelfPermission(this, perm) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Before Android S there is no runtime connect permission, so this counts as granted.
     */
    private fun hasConnect(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) ==
                PackageManager.PERMISSION_GRANTED
        else true

    private fun requestPermissions() {
        // Asks for scan and connect together on S and later, so the picker can also read bonded
        // devices.
        val needed = buildList {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                add(Manifest.permission.BLUETOOTH_SCAN)
                add(Manifest.permission.BLUETOOTH_CONNECT)
            } else {
                add(Manifest.permission.ACCESS_FINE_LOCATION)
            }
        }
        permissionLauncher.launch(needed.toTypedArray())
    }

    @SuppressLint("MissingPermission")
    private fun deviceName(d: BluetoothDevice) =
        if (hasConnect()) runCatching { d.name }.getOrNull() else null

    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_LONG).show()

    companion object {
        // Fewer than 6 packets in the 6-second window are not turned into a point.
        private const val MIN_SAMPLES = 6
        private const val CAPTURE_MS = 6000L

        const val EXTRA_ADDRESS = "address"
        const val EXTRA_TITLE = "title"

        // Null arguments are left out of the extras, so onCreate finds no address and opens the
        // picker.
        fun intent(ctx: Context, address: String? = null, title: String? = null) =
            Intent(ctx, CalibrationActivity::class.java).apply {
                if (address != null) putExtra(EXTRA_ADDRESS, address)
                if (title != null) putExtra(EXTRA_TITLE, title)
            }
    }
}
