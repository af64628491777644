/*
 * Unit tests for Target, the hunt criterion built from user input. fromInput turns text into a
 * UUID, a full or partial address, or a name. matches accepts a device when any set field agrees.
 * addressComplaint and describe produce the messages shown to the user.
 */
package tech.ellavan.findmy

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.UUID

class TargetTest {

    /**
     * This is the 16-bit id 0xFFF0 placed inside the standard Bluetooth base UUID.
     */
    private val fff0 = UUID.fromString("0000FFF0-0000-1000-8000-00805F9B34FB")

    @Test
    fun inputBecomesUuidAddressOrName() {
        val full = "6E400001-B5A3-F393-E0A9-E50E24DCCA9E"
        assertEquals(Target(uuid = UUID.fromString(full)), Target.fromInput(" $full "))
        // "0x" plus four hex digits expands into the base UUID.
        assertEquals(Target(uuid = fff0), Target.fromInput("0xfff0"))
        // Dashes or no separators both normalise to upper-case, colon-separated bytes.
        assertEquals(Target(address = "AA:BB:CC:DD:EE:FF"), Target.fromInput("aa-bb-cc-dd-ee-ff"))
        assertEquals(Target(address = "AA:BB:CC:DD:EE:FF"), Target.fromInput("AABBCCDDEEFF"))
        assertEquals(Target(address = "EE:FF"), Target.fromInput("ee:ff"))
        // Short bare hex is a name; address-shaped input that does not normalise is nothing.
        assertEquals(Target(name = "beef"), Target.fromInput("beef"))
        assertEquals(Target(name = "Car keys"), Target.fromInput("Car keys"))
        // "aa:bb:c" has an odd digit count, so no criterion is set.
        assertTrue(Target.fromInput("aa:bb:c").isEmpty)
        assertTrue(Target.fromInput("  ").isEmpty)
        assertNull(Target.parseUuid("0xFFF"))
        assertNull(Target.parseUuid("0xFFG0"))
    }

    @Test
    fun matchesAnyCriterionAndEmptyMatchesNothing() {
        val mac = Target(address = "AA:BB:CC:DD:EE:FF")
        assertTrue(mac.matches("aa:bb:cc:dd:ee:ff", null, emptyList()))
        assertFalse(mac.matches("AA:BB:CC:DD:EE:F0", null, emptyList()))
        val suffix = Target(address = "EE:FF")
        assertTrue(suffix.matches("11:22:33:44:EE:FF", null, emptyList()))
        assertFalse(suffix.matches("11:22:33:EE:FF:44", null, emptyList()))
        assertTrue(Target(name = "keys").matches(null, "My KEYS tile", emptyList()))
        assertFalse(Target(name = "keys").matches("AA:BB:CC:DD:EE:FF", null, emptyList()))
        assertTrue(Target(uuid = fff0).matches(null, null, listOf(UUID.randomUUID(), fff0)))
        assertFalse(Target().matches("AA:BB:CC:DD:EE:FF", "", emptyList()))
    }

    @Test
    fun addressComplaintsAndDescription() {
        // Fourteen digits are too many, three are odd, and two are under two bytes; empty input
        // gets no complaint.
        assertEquals("That is 14 hex digits — too many for an address.", Target.addressComplaint("AABBCCDDEEFF00"))
        assertEquals("That is an odd number of hex digits; addresses come in whole bytes.", Target.addressComplaint("ABC"))
        assertEquals("Too short to hunt — give at least two bytes, e.g. EE:FF.", Target.addressComplaint("AB"))
        assertNull(Target.addressComplaint("EE:FF"))
        assertNull(Target.addressComplaint(""))
        assertEquals("", Target.normaliseAddress("AB"))

        // Set fields are joined with " or " and the name is quoted. The UUID is shown by its last
        // group, and a partial address gets a leading ellipsis.
        assertEquals("AA:BB:CC:DD:EE:FF or “keys” or 00805f9b34fb",
            Target("AA:BB:CC:DD:EE:FF", "keys", fff0).describe())
        assertEquals("…EE:FF", Target(address = "EE:FF").describe())
        assertEquals("nothing", Target().describe())
    }
}
