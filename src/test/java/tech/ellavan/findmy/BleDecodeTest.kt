/*
 * Runs BleDecode on raw advertisement bytes. A helper packs (type, payload) pairs into
 * length-type-data AD structures and wraps them in a ScanRecord and a ScanResult. The tests then
 * compare the decoded fields, vendor notes and model keys. Company and UUID names come from tables
 * that warmUp loads, and the first test polls for them before reading labels. Address kinds, UUID
 * short forms and classic device classes are checked directly.
 */
package tech.ellavan.findmy

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.UUID

/** Advert decoding and the assigned-number tables. */
@RunWith(RobolectricTestRunner::class)
class BleDecodeTest {

    companion object {
        /**
         * Puts v in the first eight hex digits of the Bluetooth base UUID. 0x180F becomes
         * 0000180F-0000-1000-8000-00805F9B34FB, while 0x1234FE2C fills all eight digits and so has
         * no 16-bit form.
         */
        fun uuid16(v: Int): UUID = UUID.fromString("%08X-0000-1000-8000-00805F9B34FB".format(v))
    }

    private fun warmUp() {
        BleDecode.warmUp(RuntimeEnvironment.getApplication())
        // Counted in sleeps, not clock readings: Robolectric holds this package's clock still.
        repeat(500) {
            // Returns as soon as both lookups succeed. After 500 tries, about 10 s of sleeping, it
            // falls through and the label assertions report the failure.
            if (BleDecode.companyName(0x004C) != null && BleDecode.uuidName(uuid16(0x180F)) != null) return
            Thread.sleep(20)
        }
    }

    /** One advert from AD structures given as (type, payload). */
    private fun advert(vararg ads: Pair<Int, List<Int>>): ScanResult {
        // Each length byte counts the type byte plus the payload, hence data.size + 1. For
        // example, 0x03 to [0x0F, 0x18] becomes 03 03 0F 18.
        val bytes = ads.flatMap { (type, data) -> listOf(data.size + 1, type) + data }.map { it.toByte() }
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C4:00:00:00:00:01")
        // The arguments are event type 1, primary PHY 1, secondary PHY 0, SID 0xFF, TX power 127,
        // RSSI -60 and periodic interval 8. The expected "LE 1M", "unused", null SID and 10 ms
        // interval (8 × 1.25 ms) follow from these.
        return ScanResult(device, 1, 1, 0, 0xFF, 127, -60, 8,
            ScanRecord.parseFromBytes(bytes.toByteArray()), 0L)
    }

    private fun hexBytes(hex: String) = hex.chunked(2).map { it.toInt(16) }

    @Test
    fun tablesNameCompaniesAndServicesInADecodedAdvert() {
        warmUp()
        assertEquals("Apple, Inc. (0x004C)", BleDecode.companyLabel(0x004C))
        assertEquals("Battery (0x180F)", BleDecode.uuidLabel(uuid16(0x180F)))

        // Fields are little-endian. 0x0F, 0x18 lists service 0x180F, the manufacturer data opens
        // with company 0x004C, and the service data belongs to 0x180D with two bytes after the
        // UUID.
        val a = BleDecode.decode(advert(
            0x03 to listOf(0x0F, 0x18),
            0xFF to listOf(0x4C, 0x00, 0x12, 0x19),
            0x16 to listOf(0x0D, 0x18, 0x01, 0x02),
        ))
        assertEquals(0x004C, a.companyId)
        assertEquals("Apple, Inc.", a.companyName)
        assertEquals("Apple Find My / offline finding beacon", a.vendorNote)
        assertEquals(listOf(uuid16(0x180F)), a.services)
        assertEquals(listOf("Heart Rate service data (2 bytes)"), a.serviceNotes)
        assertEquals("LE 1M", a.primaryPhy)
        assertEquals("unused", a.secondaryPhy)
        assertNull(a.advertisingSid)
        assertEquals(10, a.periodicIntervalMs)
    }

    @Test
    fun vendorPayloadsGiveNotesAndModelKeys() {
        // The payload is company 0x004C, type 0x02, length 0x15, a 16-byte UUID, major 0x0001 and
        // minor 0x0002. It ends with 0xC5, which as a signed byte is the -59 dBm at 1 m shown in
        // the note.
        val beacon = listOf(0x4C, 0x00, 0x02, 0x15) + hexBytes("0102030405060708090A0B0C0D0E0F10") +
            listOf(0x00, 0x01, 0x00, 0x02, 0xC5)
        val ibeacon = BleDecode.decode(advert(0xFF to beacon))
        assertEquals("iBeacon · 0102030405060708090A0B0C0D0E0F10 · major 1 minor 2 · -59 dBm @1m", ibeacon.vendorNote)
        assertEquals("ibeacon:0102030405060708090A0B0C0D0E0F10/1/2", ibeacon.modelId)
        assertEquals("iBeacon (truncated)", BleDecode.decode(advert(0xFF to beacon.take(10))).vendorNote)

        // A 3-byte Fast Pair payload is a model ID; a longer one is a beacon with no key.
        val fastPair = BleDecode.decode(advert(0x16 to listOf(0x2C, 0xFE, 0xAB, 0xCD, 0xEF)))
        assertEquals("fastpair:ABCDEF", fastPair.modelId)
        assertNull(BleDecode.decode(advert(0x16 to listOf(0x2C, 0xFE, 1, 2, 3, 4))).modelId)
        // A model key from manufacturer data wins over service data.
        val both = BleDecode.decode(advert(
            0xFF to listOf(0x4C, 0x00, 0x07, 0x19, 0x0E, 0x20),
            0x16 to listOf(0x2C, 0xFE, 0xAB, 0xCD, 0xEF),
        ))
        assertEquals("apple:0E20", both.modelId)

        // 0xED, 0xFE is service 0xFEED. The battery byte 80 becomes a percentage note, but 200 on
        // the next line gives no note.
        val tile = BleDecode.decode(advert(0x16 to listOf(0xED, 0xFE, 1), 0x16 to listOf(0x0F, 0x18, 80)))
        assertEquals(setOf("Tile tracker", "Battery 80% (advertised)"), tile.serviceNotes.toSet())
        assertTrue(BleDecode.decode(advert(0x16 to listOf(0x0F, 0x18, 200))).serviceNotes.isEmpty())
    }

    @Test
    fun txPowerOutsideTheFieldRangeIsDropped() {
        // 0xF8 as a signed byte is -8 and is kept. 30 is refused, and an AD type other than 0x0A
        // gives no TX power at all.
        assertEquals(-8, BleDecode.decode(advert(0x0A to listOf(0xF8))).txPower)
        assertNull(BleDecode.decode(advert(0x0A to listOf(30))).txPower)
        assertNull(BleDecode.decode(advert(0x01 to listOf(6))).txPower)
    }

    @Test
    fun addressKindReadsTheTopTwoBits() {
        // A bonded device is IDENTITY whatever its bits. Otherwise the top two bits of the first
        // octet decide: 0xC4 is 11, 0x84 is 10, 0x4A is 01 and 0x3F is 00, in the order asserted
        // below.
        assertEquals(BleDecode.AddressKind.IDENTITY, BleDecode.addressKind("4A:00:00:00:00:00", bonded = true))
        assertEquals(BleDecode.AddressKind.STATIC_OR_PUBLIC, BleDecode.addressKind("C4:00:00:00:00:00", false))
        assertEquals(BleDecode.AddressKind.PUBLIC, BleDecode.addressKind("84:00:00:00:00:00", false))
        assertEquals(BleDecode.AddressKind.RESOLVABLE_PRIVATE, BleDecode.addressKind("4A:00:00:00:00:00", false))
        assertEquals(BleDecode.AddressKind.NON_RESOLVABLE_PRIVATE, BleDecode.addressKind("3F:00:00:00:00:00", false))
        assertEquals(BleDecode.AddressKind.UNKNOWN, BleDecode.addressKind("ZZ:00", false))
        assertEquals(BleDecode.AddressKind.UNKNOWN, BleDecode.addressKind(null, false))
    }

    @Test
    fun uuidsOffTheBaseHaveNoShortForm() {
        assertEquals(0xFE2C, BleDecode.shortUuid(uuid16(0xFE2C)))
        assertNull(BleDecode.shortUuid(uuid16(0x1234FE2C)))
        val custom = UUID.fromString("12345678-1234-1234-1234-123456789ABC")
        assertNull(BleDecode.shortUuid(custom))
        assertEquals(custom.toString(), BleDecode.uuidLabel(custom))
    }

    @Test
    fun classLabelPrefersTheExactClassThenTheMajorOne() {
        assertEquals("Headphones", BleDecode.classLabel(BluetoothClass(BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES)))
        // A camcorder has no exact label, so its major audio/video class supplies one; networking
        // has neither.
        assertEquals("Audio device", BleDecode.classLabel(BluetoothClass(BluetoothClass.Device.AUDIO_VIDEO_CAMCORDER)))
        assertNull(BleDecode.classLabel(BluetoothClass(BluetoothClass.Device.Major.NETWORKING)))
        assertNull(BleDecode.classLabel(null))
    }
}
