package tech.ellavan.findmy

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import java.util.Locale

/**
 * The Bluetooth tab's device list: bonded devices, grouped by transport
 * (LE / classic / dual), with user friendly-labels and a connected-now probe.
 */
object PairedDevices {
    private const val TAG = "FindmyPaired"
    private const val PREFS = "findmy_labels"

    /** User label for the address, else null. */
    fun label(ctx: Context, address: String): String? =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(key(address), null)?.takeIf { it.isNotBlank() }

    fun setLabel(ctx: Context, address: String, label: String?) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .apply { if (label.isNullOrBlank()) remove(key(address)) else putString(key(address), label.trim()) }
            .apply()
    }

    /**
     * Locale.US keeps case mapping independent of the device locale, so any casing of an address
     * maps to one key.
     */
    private fun key(address: String) = "label:${address.uppercase(Locale.US)}"

    /** One row of the tab. */
    data class Entry(
        val device: BluetoothDevice,
        val address: String,
        val name: String?,            // remote name, null if blank or unavailable
        val label: String?,           // user nick
        val kind: String?,            // device class label, or null
        val transport: String,        // classic / LE / dual / unknown
        val connected: Boolean,
        val nameCollides: Boolean,
    ) {
        fun title(): String = label ?: name ?: "(no name)"

        fun subtitle(): String {
            val parts = mutableListOf<String>()
            // The remote name shows here only when a label has replaced it in the title.
            if (label != null && name != null) parts += name
            if (kind != null) parts += kind
            parts += transport
            parts += address
            if (connected) parts += "CONNECTED NOW"
            return parts.joinToString(" · ")
        }
    }

    /**
     * Bonded devices, sorted (connected first, then by label/name).
     * Transport from BluetoothDevice.getType().
     */
    @SuppressLint("MissingPermission")
    fun list(
        ctx: Context,
        adapter: BluetoothAdapter?,
        connected: Set<String>,
    ): List<Entry> {
        val bonded = adapter?.let { runCatching { it.bondedDevices }.getOrNull() } ?: emptySet<BluetoothDevice>()
        if (bonded.isEmpty()) return emptyList()
        val names = bonded.map { d -> runCatching { d.name }.getOrNull()?.takeIf { it.isNotBlank() } }
        // Names are compared case-insensitively, so "Buds" and "buds" both get nameCollides.
        val collide = names.filterNotNull().groupingBy { it.lowercase(Locale.US) }.eachCount()
            .filterValues { it > 1 }.keys
        val entries = bonded.map { d ->
            val name = runCatching { d.name }.getOrNull()?.takeIf { it.isNotBlank() }
            Entry(
                device = d,
                address = d.address.uppercase(Locale.US),
                name = name,
                label = label(ctx, d.address),
                kind = runCatching { BleDecode.classLabel(d.bluetoothClass) }.getOrNull(),
                transport = transportOf(d),
                connected = d.address.uppercase(Locale.US) in connected,
                nameCollides = name != null && name.lowercase(Locale.US) in collide,
            )
        }
        // With compareByDescending, connected entries (true) sort first, then titles sort
        // case-insensitively.
        return entries.sortedWith(compareByDescending<Entry> { it.connected }.thenBy { it.title().lowercase(Locale.US) })
    }

    private fun transportOf(d: BluetoothDevice): String =
        when (runCatching { d.type }.getOrNull()) {
            BluetoothDevice.DEVICE_TYPE_CLASSIC -> "classic"
            BluetoothDevice.DEVICE_TYPE_LE -> "LE"
            BluetoothDevice.DEVICE_TYPE_DUAL -> "dual"
            else -> "unknown"
        }

    /** True for classic and dual-mode devices. */
    fun needsClassic(d: BluetoothDevice): Boolean =
        runCatching { d.type }.getOrNull().let {
            it == BluetoothDevice.DEVICE_TYPE_CLASSIC || it == BluetoothDevice.DEVICE_TYPE_DUAL
        }

    /**
     * Live-connected addresses from two sources:
     *  1) BluetoothManager GATT profile — BLE connections.
     *  2) Classic profile proxies (a2dp/headset) — BR/EDR.
     * Delivers the collected set to [onResult] once, when every proxy has
     * answered or after a 1.5 s timeout; an empty set if Bluetooth is off.
     */
    @SuppressLint("MissingPermission")
    fun queryConnected(
        ctx: Context,
        adapter: BluetoothAdapter?,
        onResult: (Set<String>) -> Unit,
    ) {
        val result = HashSet<String>()
        // When Bluetooth is off, the empty set is delivered synchronously.
        if (adapter == null || !runCatching { adapter.isEnabled }.getOrDefault(false)) {
            onResult(emptySet()); return
        }
        runCatching {
            val bm = ctx.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
            bm?.getConnectedDevices(BluetoothProfile.GATT)?.forEach { result += it.address.uppercase(Locale.US) }
        }.onFailure { Log.w(TAG, "GATT connected list", it) }

        val profiles = intArrayOf(BluetoothProfile.A2DP, BluetoothProfile.HEADSET)
        var pending = profiles.size
        // This guard makes onResult run exactly once, whether the last proxy or the timeout gets
        // there first.
        val delivered = booleanArrayOf(false)
        val handler = Handler(Looper.getMainLooper())
        fun deliverOnce() {
            if (!delivered[0]) {
                delivered[0] = true
                handler.removeCallbacksAndMessages(TOKEN)
                // A copy is handed over because a proxy that answers after the timeout still adds
                // to result, and that must not change the set already delivered.
                onResult(HashSet(result))
            }
        }
        // Each profile counts down once, whichever of its callbacks comes first: closing a proxy
        // itself calls onServiceDisconnected, and a disconnect with no connect still counts.
        val answered = HashSet<Int>()
        fun answer(profile: Int) { if (answered.add(profile) && --pending <= 0) deliverOnce() }
        val listener = object : BluetoothProfile.ServiceListener {
            override fun onServiceConnected(profile: Int, proxy: BluetoothProfile) {
                runCatching { proxy.connectedDevices.forEach { result += it.address.uppercase(Locale.US) } }
                // The proxy is closed as soon as its list is read.
                runCatching { adapter.closeProfileProxy(profile, proxy) }
                answer(profile)
            }
            override fun onServiceDisconnected(profile: Int) {
                answer(profile)
            }
        }
        val requested = profiles.count { p ->
            val ok = runCatching { adapter.getProfileProxy(ctx, listener, p) }.getOrDefault(false)
            // A failed request never calls back, so it is dropped from pending here.
            if (!ok) pending--
            ok
        }
        // If no proxy was requested, or none is outstanding, the result is delivered at once and
        // no timeout is posted.
        if (requested == 0 || pending <= 0) { deliverOnce(); return }
        // The timeout covers proxies that never call back. It is tagged with TOKEN so that
        // deliverOnce can cancel it once every proxy has answered.
        handler.postAtTime({ deliverOnce() }, TOKEN, SystemClock.uptimeMillis() + 1500L)
    }

    private val TOKEN = Any()
}
