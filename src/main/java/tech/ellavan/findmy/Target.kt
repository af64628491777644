package tech.ellavan.findmy

import java.util.Locale
import java.util.UUID

/**
 * What the user is trying to find (a specific MAC and/or name and/or service
 * UUID). Empty criteria match nothing.
 *
 * An address needs at least two octets; anything shorter is not hunted.
 */
data class Target(
    val address: String = "",   // full `AA:BB:CC:DD:EE:FF` or its trailing octets (≥2), or "" when not hunting by address
    val name: String = "",      // matched case-insensitively as a SUBSTRING of the advertised name
    val uuid: UUID? = null,     // matched against the advertised service UUIDs
) {
    val isEmpty: Boolean get() = address.isEmpty() && name.isEmpty() && uuid == null

    /** True when [address] is a six-octet MAC. */
    val isFullMac: Boolean get() = FULL_MAC.matches(address)

    /** The criteria as the user would read them back, joined with "or". */
    fun describe(): String = buildList {
        if (address.isNotEmpty()) add(if (isFullMac) address else "…$address")
        if (name.isNotEmpty()) add("“$name”")
        // Shows only the final 12-digit group of the UUID.
        uuid?.let { add(it.toString().takeLast(12)) }
    }.joinToString(" or ").ifEmpty { "nothing" }

    /**
     * Does an advertisement satisfy ANY criterion? A full MAC must match exactly;
     * a shorter address compares as a suffix of the device's MAC. A missing device
     * address or name simply skips that criterion.
     */
    fun matches(deviceAddress: String?, deviceName: String?, serviceUuids: List<UUID>): Boolean {
        if (isEmpty) return false   // empty criteria find nothing - never everything
        if (address.isNotEmpty() && deviceAddress != null) {
            // Assumes address is uppercase and colon-separated, as normaliseAddress produces.
            val a = deviceAddress.uppercase(Locale.US)
            val ok = if (isFullMac) a == address
            else a.replace(":", "").endsWith(address.replace(":", ""))
            if (ok) return true
        }
        if (name.isNotEmpty() && deviceName != null) {
            if (deviceName.lowercase(Locale.US).contains(name.lowercase(Locale.US))) return true
        }
        if (uuid != null && serviceUuids.any { it == uuid }) return true
        return false
    }

    companion object {
        private const val MIN_OCTETS = 2

        private val FULL_MAC = Regex("^([0-9A-F]{2}:){5}[0-9A-F]{2}$")

        /** Canonical MAC string from user input; returns "" if it isn't an address we hunt. */
        fun normaliseAddress(raw: String): String {
            // Every non-hex character is dropped, so "aa-bb" and "AA BB" both become "AA:BB".
            val hex = raw.filter { it.isDigit() || it in 'a'..'f' || it in 'A'..'F' }
                .uppercase(Locale.US)
            // Accepts 4 to 12 hex digits in whole bytes; anything else yields "".
            if (hex.isEmpty() || hex.length > 12 || hex.length % 2 != 0) return ""
            if (hex.length / 2 < MIN_OCTETS) return ""
            return hex.chunked(2).joinToString(":")
        }

        /** The reason an entered address is unhuntable, if it is, as one sentence. */
        fun addressComplaint(raw: String): String? {
            // These checks mirror normaliseAddress. The result is null both for empty input and
            // for an address that would be accepted.
            val hex = raw.filter { it.isDigit() || it in 'a'..'f' || it in 'A'..'F' }
            if (hex.isEmpty()) return null
            return when {
                hex.length > 12 -> "That is ${hex.length} hex digits — too many for an address."
                hex.length % 2 != 0 -> "That is an odd number of hex digits; addresses come in whole bytes."
                hex.length / 2 < MIN_OCTETS ->
                    "Too short to hunt — give at least two bytes, e.g. EE:FF."
                else -> null
            }
        }

        /** A full UUID, or else a 16-bit `0xFFF0` short form placed on the Bluetooth base UUID. */
        fun parseUuid(raw: String): UUID? {
            val s = raw.trim()
            if (s.isEmpty()) return null
            return runCatching { UUID.fromString(s) }.getOrElse {
                if (!s.startsWith("0x", ignoreCase = true)) return null
                val h = s.drop(2)
                // Only exactly four hex digits are accepted: "0xFFF0" becomes
                // 0000FFF0-0000-1000-8000-00805F9B34FB.
                if (h.length == 4 && h.all { it.isDigit() || it.lowercaseChar() in 'a'..'f' })
                    runCatching { UUID.fromString("0000$h-0000-1000-8000-00805F9B34FB") }.getOrNull()
                else null
            }
        }

        /**
         * Split one free-text input into [Target] criteria: a service UUID (full, or
         * short `0xFFF0`) becomes a [Target.uuid]; input made only of hex digits, `:` and
         * `-` that either has a separator or at least twelve hex digits becomes an
         * address (or an empty target when it doesn't normalise to one); anything else
         * is hunted as a NAME and matched against the advertised name.
         */
        fun fromInput(raw: String): Target {
            val s = raw.trim()
            if (s.isEmpty()) return Target()
            // UUIDs are tried first because a full UUID is all hex and dashes and would otherwise
            // reach the address branch.
            parseUuid(s)?.let { return Target(uuid = it) }
            val hasAddressShape = s.contains(':') || s.contains('-')
            val allHex = s.all { it.isDigit() || it.lowercaseChar() in 'a'..'f' || it == ':' || it == '-' }
            val hexDigits = s.count { it.isDigit() || it.lowercaseChar() in 'a'..'f' }
            // Short bare hex without a separator, such as "beef", is hunted as a name.
            if (allHex && (hasAddressShape || hexDigits >= 12)) {
                val addr = normaliseAddress(s)
                // Address-shaped input that fails to normalise gives an empty target, which
                // matches nothing, rather than becoming a name search.
                return if (addr.isEmpty()) Target() else Target(address = addr)
            }
            return Target(name = s)
        }
    }
}
