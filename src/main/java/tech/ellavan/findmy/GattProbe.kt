/*
 * Runs one read-only GATT probe against a Bluetooth LE address and reports its progress as
 * immutable Result snapshots on the main thread. start connects, discovers services, queues the
 * identity and battery characteristics, and reads them one at a time, with each read callback
 * starting the next. Callback paths share the probe's local state, its queue and its done flag,
 * and the singleton's gatt field. Whichever of finish, the timeout or a failed connect sets done
 * first closes the connection, and cancel can tear it down from outside.
 */
package tech.ellavan.findmy

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import java.util.ArrayDeque
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

/** Connects to a device, reads standard identity, version and battery
 *  characteristics, and disconnects. Everything requested is a readable
 *  Bluetooth SIG characteristic. No writes, no pairing, no advertisement. */
object GattProbe {

    private const val TAG = "FindmyProbe"
    private const val TIMEOUT_MS = 20_000L

    /**
     * Builds a full UUID from a 16-bit SIG number on the Bluetooth base UUID, so 0x180A gives
     * "0000180A-0000-1000-8000-00805F9B34FB".
     */
    private fun uuid16(v: Int): UUID =
        UUID.fromString("%08X-0000-1000-8000-00805F9B34FB".format(java.util.Locale.US, v))

    private val DIS = uuid16(0x180A)
    private val BATTERY_SERVICE = uuid16(0x180F)
    private val MANUFACTURER = uuid16(0x2A29)
    private val MODEL = uuid16(0x2A24)
    private val SERIAL = uuid16(0x2A25)
    private val FIRMWARE = uuid16(0x2A26)
    private val HARDWARE = uuid16(0x2A27)
    private val SOFTWARE = uuid16(0x2A28)
    private val BATTERY_LEVEL = uuid16(0x2A19)

    /**
     * Null fields mean the value was never read, was unreadable or was empty, and summary leaves
     * them out.
     */
    data class Result(
        val address: String,
        val running: Boolean = false,
        val error: String? = null,
        val manufacturer: String? = null,
        val model: String? = null,
        val serial: String? = null,
        val firmware: String? = null,
        val hardware: String? = null,
        val software: String? = null,
        val batteryPercent: Int? = null,
        val linkRssi: Int? = null,
        val services: List<String> = emptyList(),
    ) {
        // Joins whichever fields are present, so a model "A1" with battery 80 gives "model A1 ·
        // battery 80%". With nothing present it falls back to error, then "nothing readable".
        fun summary(): String = buildList {
            manufacturer?.let { add(it) }
            model?.let { add("model $it") }
            firmware?.let { add("fw $it") }
            batteryPercent?.let { add("battery $it%") }
            linkRssi?.let { add("$it dBm on link") }
        }.joinToString(" · ").ifEmpty { error ?: "nothing readable" }
    }

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Tags only the timeout runnable, so removeCallbacksAndMessages with it leaves other posts on
     * the main handler alone.
     */
    private val TIMEOUT_TOKEN = Any()

    /**
     * Shared by every call on the singleton: non-null means a probe owns the connection, and start
     * refuses to begin a second one.
     */
    @Volatile private var gatt: BluetoothGatt? = null
    val isRunning get() = gatt != null

    /** Reads everything available from `address` over GATT, once. [onUpdate] fires on
     *  the main thread as results arrive; a bad/unresolvable address reports
     *  immediately. Never auto-retries or reconnects. */
    fun start(ctx: Context, adapter: BluetoothAdapter?, address: String, onUpdate: (Result) -> Unit) {
        if (gatt != null) { onUpdate(Result(address, error = "A probe is already running")); return }
        val device = try {
            adapter?.getRemoteDevice(address)
        } catch (_: IllegalArgumentException) {
            onUpdate(Result(address, error = "Not a connectable address")); return
        }
        if (device == null) { onUpdate(Result(address, error = "Bluetooth unavailable")); return }

        // state, queue and done are local to this probe, so a later probe's callbacks never touch
        // them.
        var state = Result(address, running = true)
        val queue = ArrayDeque<BluetoothGattCharacteristic>()
        val done = AtomicBoolean(false)

        // Callbacks arrive on a binder thread and the timeout on the main thread. Holding the
        // queue's monitor keeps each change and its post in order; the snapshot shows the state
        // as of this call.
        fun publish(transform: (Result) -> Result) = synchronized(queue) {
            state = transform(state)
            val snapshot = state
            handler.post { onUpdate(snapshot) }
        }

        val cb = object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
                when (newState) {
                    BluetoothProfile.STATE_CONNECTED -> {
                        publish { it.copy(error = null) }
                        // If discovery will not start, the probe ends here, since no discovery
                        // callback will follow.
                        if (!g.discoverServices()) finish(g, "Service discovery would not start")
                    }
                    BluetoothProfile.STATE_DISCONNECTED -> {
                        val why = when {
                            // Once services were listed, a disconnect counts as a normal end and
                            // keeps any earlier error rather than adding one.
                            state.services.isNotEmpty() -> null
                            status == 133 -> "Could not connect (GATT 133 — usually out of range, asleep, or already connected elsewhere)"
                            status != BluetoothGatt.GATT_SUCCESS -> "Disconnected (status $status)"
                            else -> "Device closed the connection"
                        }
                        finish(g, why)
                    }
                }
            }

            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
                if (status != BluetoothGatt.GATT_SUCCESS) { finish(g, "Discovery failed ($status)"); return }
                // Publishing services first makes a later disconnect take the no-error branch
                // above.
                publish { it.copy(services = g.services.map { s -> BleDecode.uuidLabel(s.uuid) }) }
                // Queue order is the DIS characteristics in list order, then battery level, and
                // the device skips any it lacks.
                g.getService(DIS)?.let { dis ->
                    listOf(MANUFACTURER, MODEL, SERIAL, FIRMWARE, HARDWARE, SOFTWARE)
                        .mapNotNull { dis.getCharacteristic(it) }
                        .forEach { queue.add(it) }
                }
                g.getService(BATTERY_SERVICE)?.getCharacteristic(BATTERY_LEVEL)?.let { queue.add(it) }
                // The RSSI result comes back through onReadRemoteRssi on its own, outside the read
                // chain.
                g.readRemoteRssi()
                // An empty queue, or one where every read was refused, ends the probe at once,
                // with an error only when no services were found.
                if (!next(g)) finish(g, if (state.services.isEmpty()) "No readable services" else null)
            }

            override fun onReadRemoteRssi(g: BluetoothGatt, rssi: Int, status: Int) {
                if (status == BluetoothGatt.GATT_SUCCESS) publish { it.copy(linkRssi = rssi) }
            }

            // Both callback shapes (the value-delivering one is API 33+).
            @Suppress("DEPRECATION")
            override fun onCharacteristicRead(
                g: BluetoothGatt, ch: BluetoothGattCharacteristic, value: ByteArray, status: Int,
            ) = handleRead(g, ch, value, status)

            @Suppress("DEPRECATION")
            override fun onCharacteristicRead(g: BluetoothGatt, ch: BluetoothGattCharacteristic, status: Int) {
                // From API 33 the value-delivering overload handles reads, so this overload
                // returns early there to avoid handling a read twice.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) handleRead(g, ch, ch.value ?: ByteArray(0), status)
            }

            private fun handleRead(
                g: BluetoothGatt, ch: BluetoothGattCharacteristic, value: ByteArray, status: Int,
            ) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // Strips whitespace, control characters and NUL padding, and an empty result
                    // becomes null so summary leaves it out.
                    val text = String(value, Charsets.UTF_8).trim { it <= ' ' || it == '\u0000' }.ifEmpty { null }
                    when (ch.uuid) {
                        MANUFACTURER -> publish { it.copy(manufacturer = text) }
                        MODEL -> publish { it.copy(model = text) }
                        SERIAL -> publish { it.copy(serial = text) }
                        FIRMWARE -> publish { it.copy(firmware = text) }
                        HARDWARE -> publish { it.copy(hardware = text) }
                        SOFTWARE -> publish { it.copy(software = text) }
                        // Reads the first byte as unsigned and keeps it only up to 100: 0x50 gives
                        // 80, while 0xFF gives 255 and is dropped.
                        BATTERY_LEVEL -> value.firstOrNull()?.toInt()?.and(0xFF)
                            ?.takeIf { it <= 100 }?.let { pct -> publish { it.copy(batteryPercent = pct) } }
                    }
                }
                // Runs after failed reads too, so one bad characteristic does not stall the chain,
                // and only one read is outstanding at a time.
                if (!next(g)) finish(g, null)
            }

            private fun next(g: BluetoothGatt): Boolean {
                while (true) {
                    // Takes characteristics until one read is accepted; refused ones are dropped,
                    // and false means the queue is empty.
                    val ch = queue.poll() ?: return false
                    if (g.readCharacteristic(ch)) return true
                }
            }

            private fun finish(g: BluetoothGatt, why: String?) {
                // Only the first caller gets past compareAndSet, so a disconnect arriving after
                // finish or the timeout does nothing.
                if (done.compareAndSet(false, true)) {
                    handler.removeCallbacksAndMessages(TIMEOUT_TOKEN)
                    publish { it.copy(running = false, error = why ?: it.error) }
                    runCatching { g.disconnect() }
                    runCatching { g.close() }
                    // The identity check stops this probe from clearing the field of a newer
                    // probe.
                    if (gatt === g) gatt = null
                }
            }
        }

        publish { it } // show the running state before the callback round-trips
        gatt = try {
            device.connectGatt(ctx, false, cb, BluetoothDevice.TRANSPORT_LE)
        } catch (e: Exception) {
            Log.w(TAG, "connectGatt", e)
            done.set(true)
            publish { it.copy(running = false, error = "Could not open a connection") }
            null
        }
        // done is already set if connectGatt threw, or if finish ran before the field was
        // assigned, so its own clear found nothing to clear.
        if (done.get()) { // finished (or closed) before the timeout below was ever scheduled
            gatt?.let { runCatching { it.disconnect() }; runCatching { it.close() } }
            gatt = null
            return
        }

        // Hard timeout: TIMEOUT_MS after the connect request worked, end the attempt
        // cleanly, never leave a dangling connection.
        handler.postAtTime(
            {
                // Uses the same done flag as finish, so only one of them reports and closes.
                if (done.compareAndSet(false, true)) {
                    // When cancel already cleared the field, the timeout publishes nothing.
                    gatt?.let { g ->
                        publish { it.copy(running = false, error = it.error ?: "Timed out after ${TIMEOUT_MS / 1000}s") }
                        runCatching { g.disconnect() }
                        runCatching { g.close() }
                        gatt = null
                    }
                }
            },
            TIMEOUT_TOKEN,
            SystemClock.uptimeMillis() + TIMEOUT_MS,
        )
    }

    /** Tears the connection down. */
    fun cancel() {
        // done is left unset, and clearing the field first lets isRunning turn false and a new
        // start proceed.
        handler.removeCallbacksAndMessages(TIMEOUT_TOKEN)
        gatt?.let {
            gatt = null
            runCatching { it.disconnect() }
            runCatching { it.close() }
        }
    }
}
