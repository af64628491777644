package tech.ellavan.findmy

import android.content.Context
import android.content.SharedPreferences
import java.util.Locale

/**
 * Persists calibration points per tracker, in SharedPreferences keyed by
 * MAC address.
 *
 * A house profile built from all saved fits is cached and cleared in tandem
 * with the per-address fits.
 */
object CalibrationStore {

    private const val PREFS = "findmy_cal"
    private const val KEY_PREFIX = "cal:"
    private const val KEY_UNITS_FEET = "units_feet"

    // House profile built from every saved fit; invalidated whenever a fit changes.
    @Volatile private var houseCache: Calibration.Fit? = null
    @Volatile private var houseCacheValid = false

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Upper-casing with Locale.US makes "aa:bb…" and "AA:BB…" share one entry, and the result does
     * not depend on the device locale.
     */
    private fun key(address: String) = KEY_PREFIX + address.uppercase(Locale.US)

    fun pointsFor(ctx: Context, address: String): List<Calibration.Point> =
        Calibration.decodePoints(prefs(ctx).getString(key(address), null))

    fun fitFor(ctx: Context, address: String): Calibration.Fit? =
        Calibration.fit(pointsFor(ctx, address))

    @Synchronized fun save(ctx: Context, address: String, points: List<Calibration.Point>) {
        val fit = Calibration.fit(points)
        // A point set that yields no fit is never stored. Any older entry for the address is
        // removed instead.
        if (fit == null) {
            clear(ctx, address)
            return
        }
        prefs(ctx).edit().putString(key(address), Calibration.encode(fit, points)).apply()
        houseCacheValid = false
    }

    @Synchronized fun clear(ctx: Context, address: String) {
        prefs(ctx).edit().remove(key(address)).apply()
        houseCacheValid = false
    }

    fun isCalibrated(ctx: Context, address: String): Boolean =
        fitFor(ctx, address)?.usable == true

    /** Every stored address whose points produce a fit. */
    fun allFits(ctx: Context): Map<String, Calibration.Fit> {
        val result = mutableMapOf<String, Calibration.Fit>()
        for ((k, v) in prefs(ctx).all) {
            // Skips the units setting and any other key not built by key().
            if (!k.startsWith(KEY_PREFIX)) continue
            val fit = Calibration.fit(Calibration.decodePoints(v as? String)) ?: continue
            // The map key is the address as stored, so it is always upper-case.
            result[k.removePrefix(KEY_PREFIX)] = fit
        }
        return result
    }

    /**
     * The house profile built from all saved fits. Recomputed lazily on
     * the first read after any save/clear.
     */
    @Synchronized fun house(ctx: Context): Calibration.Fit? {
        // The cache is written before the flag is set, so a reader that sees the flag set also
        // sees the new profile.
        if (houseCacheValid) return houseCache
        val h = Calibration.houseProfile(allFits(ctx).values.toList())
        houseCache = h
        houseCacheValid = true
        return h
    }

    /**
     * Resolves the fit to use for [address] from its own fit, the house profile
     * and the device's advertised TX power, if any.
     */
    fun resolveFor(ctx: Context, address: String?, advertisedTxPower: Int? = null): Calibration.Fit? =
        Calibration.resolve(address?.let { fitFor(ctx, it) }, house(ctx), advertisedTxPower)

    /**
     * Counts only usable fits. allFits also returns fits that are not usable.
     */
    fun calibratedCount(ctx: Context): Int = allFits(ctx).values.count { it.usable }

    /** Removes every stored calibration and setting. */
    @Synchronized fun forget(ctx: Context) {
        // This also drops the units setting, so useFeet reads true again afterwards.
        prefs(ctx).edit().clear().apply()
        houseCacheValid = false
    }

    /** Stored display units; feet by default. */
    fun useFeet(ctx: Context): Boolean =
        prefs(ctx).getBoolean(KEY_UNITS_FEET, true)

    fun setUseFeet(ctx: Context, feet: Boolean) {
        prefs(ctx).edit().putBoolean(KEY_UNITS_FEET, feet).apply()
    }
}
