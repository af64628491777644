package tech.ellavan.findmy

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Shared state of the hunt. Listeners are notified on the main thread.
 */
object HuntState {

    data class Sighting(
        val address: String,
        val name: String?,
        val rssi: Int?,
        val at: Long,
        val classic: Boolean,      // BR/EDR, not BLE
        val advert: BleDecode.Advert? = null,  // decoded advert, when available
        val contactOnly: Boolean = false,
    )

    var target: Target = Target()
        private set
    var hunting: Boolean = false;  private set
    var found: Boolean = false;    private set   // the target has been seen
    var alarming: Boolean = false; private set   // alarm currently active
    var quietReason: String? = null; private set // why we are NOT alarming (user-visible)
    var hit: Sighting? = null;     private set   // the device that matched the target
    var bestRssi: Int? = null;     private set
    var advertCount: Long = 0;     private set   // adverts recorded (debug)
    var lastHeardAt: Long = 0;     private set   // last time ANY advert was seen
    var startedAt: Long = 0;       private set
    var status: String = "Idle";   private set

    /**
     * Every advert heard since the hunt started, keyed by address. Bounded.
     */
    val heard = ConcurrentHashMap<String, Sighting>()

    /**
     * RSSI history of the target during the hunt.
     */
    val track = SignalTrack()

    private val listeners = CopyOnWriteArrayList<() -> Unit>()
    private val main = Handler(Looper.getMainLooper())

    /** Cap on `heard` so a busy street can't OOM the app. */
    fun recordHeard(s: Sighting) {
        advertCount++
        lastHeardAt = s.at
        // Once 400 addresses are stored, adverts from new addresses are dropped, but known ones
        // still refresh. advertCount and lastHeardAt count every advert, kept or dropped.
        if (heard.size < 400 || heard.containsKey(s.address)) {   // keep known MACs, stop adding new ones
            // Preserve a previously-seen name when this advert carries none.
            val prior = heard[s.address]
            // A blank or null name never replaces a known one, so later nameless adverts keep the
            // row's name.
            val kept = if (s.name.isNullOrBlank() && prior != null && !prior.name.isNullOrBlank())
                s.copy(name = prior.name) else s
            heard[s.address] = kept
        }
        // Throttle: heard-list is non-essential UI state. Coalesce high-rate updates to ~2Hz.
        val now = s.at
        // The throttle runs on advert timestamps, not wall time. Adverts at 1000, 1300 and 1600
        // notify at 1000 and 1600. A dropped notify shows up only with a later advert or another
        // change.
        if (now - lastHeardNotify > 500) { lastHeardNotify = now; notifyChanged() }
    }
    private var lastHeardNotify = 0L

    fun addListener(l: () -> Unit) { listeners.add(l) }
    fun removeListener(l: () -> Unit) { listeners.remove(l) }

    private fun notifyChanged() {
        // Listeners always run on the main thread. The copy-on-write list lets a listener remove
        // itself during the loop.
        main.post { listeners.forEach { it() } }
    }

    fun beginHunt(t: Target) {
        target = t
        hunting = true
        // calibration and nearby are kept across hunts; everything about the previous target is
        // cleared.
        found = false; alarming = false; quietReason = null; hit = null; bestRssi = null; probe = null
        track.reset()
        heard.clear(); advertCount = 0; lastHeardAt = 0
        startedAt = System.currentTimeMillis()
        status = "Scanning…"
        notifyChanged()
    }

    fun endHunt(reason: String) {
        // found, hit, bestRssi and track are kept so the result stays visible after the hunt.
        hunting = false; alarming = false
        status = reason
        notifyChanged()
    }

    fun setStatus(s: String) {
        if (status != s) { status = s; notifyChanged() }
    }

    /** Alarm state, with a user-visible reason whenever it is off so silence is never ambiguous. */
    fun setAlarming(on: Boolean, reason: String?) {
        // Skipping unchanged state avoids notifying listeners for nothing.
        if (alarming == on && quietReason == reason) return
        alarming = on
        quietReason = reason
        notifyChanged()
    }

    var probe: GattProbe.Result? = null; private set

    /**
     * Result of the GATT probe, or null.
     */
    fun setProbe(r: GattProbe.Result?) { probe = r; notifyChanged() }

    fun recordHit(s: Sighting) {
        hit = s
        val rssi = s.rssi
        if (rssi != null) {
            track.add(rssi, s.at)
            // A higher RSSI means a stronger signal, so bestRssi keeps the maximum. Hits without
            // an RSSI update hit but not track.
            if (bestRssi == null || rssi > bestRssi!!) bestRssi = rssi
        }
        // found stays true until the next beginHunt.
        if (!found) { found = true; /* alarming is set independently */ }
        notifyChanged()
    }

    /** Operator confirmed they found it: silence the alarm and stop the hunt. */
    fun acknowledge() {
        alarming = false
        hunting = false
        quietReason = null
        status = "Found it — hunt ended"
        notifyChanged()
    }

    // ---- nearby discovery -------------------------------------------------------

    /**
     * Every device seen during a discovery scan, keyed by address.
     */
    val nearby = ConcurrentHashMap<String, Sighting>()

    fun recordNearby(s: Sighting) {
        // Keep one row per address, refreshing the freshest RSSI.
        val prev = nearby[s.address]
        // A nameless row is replaced outright by the first named advert.
        if (prev != null && prev.name.isNullOrBlank() && !s.name.isNullOrBlank()) {
            // A name discovered later upgrades the row.
            nearby[s.address] = s; notifyChanged(); return
        }
        // Preserve discovered names across repeated adverts for the same address.
        val kept = if (s.name.isNullOrBlank() && prev != null && !prev.name.isNullOrBlank())
            s.copy(name = prev.name) else s
        nearby[s.address] = kept
        notifyChanged()
    }

    fun clearNearby() {
        nearby.clear(); notifyChanged()
    }

    // ---- range estimation --------------------------------------------------------

    var calibration: Calibration.Fit? = null; private set

    fun setCalibration(f: Calibration.Fit?) {
        if (calibration == f) return
        calibration = f
        notifyChanged()
    }

    /**
     * Approx. metres for an RSSI, using the current calibration fit. Crude ranging only.
     */
    fun approxMetres(rssi: Int): Double = Calibration.metresFor(rssi, calibration)

    /** The advertised TX power from the hit's decoded advert, or null if there is none. */
    fun advertisedTxPower(): Int? = hit?.advert?.txPower

    fun proximityLabel(rssi: Int): String = AlertPolicy.Band.of(rssi).label
}
