package tech.ellavan.findmy

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.os.SystemClock
import androidx.core.content.ContextCompat
import java.util.Locale

/**
 * Opt-in page of a paired device.
 *
 * This is NOT discovery. It is a single SDP query to a device, and it
 * answers one question:
 *
 *   Is that device powered, radio-on and within radio range?
 *
 * A device that answers is probably present. A device that stays silent is
 * maybe absent, OR it is sleeping, OR it has its radio off, so silence is
 * weaker evidence than an answer.
 */
object ClassicPing {

    data class Result(
        val address: String,
        val answered: Boolean,
        val elapsedMs: Long,
        val records: Int,
        val note: String,
    )

    /** Bound on how long a silent device is allowed to hold the result hostage. */
    private const val DEADLINE_MS = 14_000L

    /** True while a page is in flight. The only guard against stacking attempts. */
    @Volatile
    private var running = false
    fun isRunning() = running

    private val handler = Handler(Looper.getMainLooper())
    private val TOKEN = Any()

    /**
     * Start a single SDP page of [address]. Calls [onResult] exactly once,
     * whether it answered, timed out, or errored.
     */
    fun start(
        ctx: Context,
        adapter: BluetoothAdapter?,
        address: String,
        onResult: (Result) -> Unit,
    ) {
        // This rejects the call without touching running, so the page already in flight keeps its
        // guard.
        if (running) {
            onResult(Result(address, false, 0, 0,
                "A page test is already running."))
            return
        }

        // getRemoteDevice accepts only upper-case hex addresses and throws
        // IllegalArgumentException otherwise. That case becomes a failure result below.
        val addr = address.uppercase(Locale.US)
        val device = try {
            @Suppress("MissingPermission")
            adapter?.getRemoteDevice(addr)
        } catch (e: IllegalArgumentException) {
            null
        }
        if (device == null) {
            onResult(Result(address, false, 0, 0, "Not a usable Bluetooth address."))
            return
        }

        val start = SystemClock.elapsedRealtime()
        running = true

        // Both the broadcast and the deadline call finish. This flag lets only the first caller
        // report, so onResult runs exactly once.
        var finished = false
        // finish refers to receiver, which is assigned only below. No call to finish can happen
        // before that assignment.
        lateinit var receiver: BroadcastReceiver
        fun finish(answered: Boolean, records: Int, note: String) {
            if (finished) return
            finished = true
            running = false
            // Cancels the pending deadline, which was posted with TOKEN.
            handler.removeCallbacksAndMessages(TOKEN)
            // unregisterReceiver throws if the receiver is not registered, so that failure is
            // ignored.
            runCatching { ctx.unregisterReceiver(receiver) }
            onResult(Result(addr, answered, SystemClock.elapsedRealtime() - start, records, note))
        }

        receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                if (intent.action != BluetoothDevice.ACTION_UUID) return

                val dev: BluetoothDevice? =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        intent.getParcelableExtra(
                            BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
                    } else {
                        @Suppress("DEPRECATION")
                        intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                    }
                // This broadcast is global. Ignore anything that is not our target.
                if (dev?.address?.uppercase(Locale.US) != addr) return

                val uuids: Array<ParcelUuid>? =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        intent.getParcelableArrayExtra(
                            BluetoothDevice.EXTRA_UUID, ParcelUuid::class.java)
                    } else {
                        // Older releases return Parcelable[], so the elements are filtered down to
                        // ParcelUuid.
                        @Suppress("DEPRECATION")
                        intent.getParcelableArrayExtra(BluetoothDevice.EXTRA_UUID)
                            ?.filterIsInstance<ParcelUuid>()?.toTypedArray()
                    }
                val count = uuids?.size ?: 0
                val ms = SystemClock.elapsedRealtime() - start

                if (count > 0) {
                    finish(true, count,
                        "Answered in ${fmt(ms)} with $count service record" +
                        (if (count == 1) "" else "s") + ". That is good evidence the " +
                        "device is powered and within radio range. It carries no signal " +
                        "strength, so it cannot tell you which direction.")
                } else {
                    // The reply arrived with nothing in it.
                    finish(false, 0,
                        "The stack replied in ${fmt(ms)} with no service records \u2014 " +
                        "the page did not reach the device. It is off, out of range, or " +
                        "refusing connections.")
                }
            }
        }

        // The receiver is registered before the query starts, so a fast reply cannot arrive
        // unheard.
        ContextCompat.registerReceiver(
            ctx, receiver,
            IntentFilter(BluetoothDevice.ACTION_UUID),
            ContextCompat.RECEIVER_NOT_EXPORTED)

        // Both a thrown exception and a false return mean the query never started.
        @Suppress("MissingPermission")
        val started = runCatching { device.fetchUuidsWithSdp() }.getOrDefault(false)
        if (!started) {
            finish(false, 0, "Android refused to start the SDP query. Bluetooth may be off.")
            return
        }

        // postAtTime counts in uptimeMillis, not elapsedRealtime, so the deadline is set on that
        // clock. The TOKEN tag lets finish remove it.
        handler.postAtTime(Runnable {
            finish(false, 0,
                "No answer in ${DEADLINE_MS / 1000} s. A paired device that is " +
                "powered and in range almost always answers a page within a few " +
                "seconds, so this is decent evidence it is not nearby \u2014 but a " +
                "device with its radio asleep can also stay silent.")
        }, TOKEN, SystemClock.uptimeMillis() + DEADLINE_MS)
    }

    /**
     * Locale.US keeps a dot as the decimal separator. For example, 1500 ms gives "1.5 s".
     */
    private fun fmt(ms: Long) = String.format(Locale.US, "%.1f s", ms / 1000.0)
}
