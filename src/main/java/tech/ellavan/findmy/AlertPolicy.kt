package tech.ellavan.findmy

/**
 * How the hunt names the strength of a signal.
 */
object AlertPolicy {

    /** Signal bands, strongest first; each holds readings at or above its floor (dBm). */
    enum class Band(private val floorDbm: Int, val label: String) {
        IMMEDIATE(-55, "right here"),
        NEAR(-67, "close"),
        ROOM(-80, "in range"),
        FAR(Int.MIN_VALUE, "far away");

        companion object {
            /** The strongest band whose floor [rssi] reaches. */
            fun of(rssi: Int): Band = entries.first { rssi >= it.floorDbm }
        }
    }
}
