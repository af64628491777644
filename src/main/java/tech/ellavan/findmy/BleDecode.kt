/*
 * Turns a Bluetooth LE scan result into display-ready text entirely on the phone, and labels
 * company ids, 16-bit service UUIDs, address types and classic device classes. warmUp loads two
 * tab-separated raw tables into volatile maps on a daemon thread. Until that finishes, or if it
 * fails, every lookup falls back to the bare hex number. decode reads the scan record and result
 * fields, sends the first manufacturer entry through decodeVendor and each service-data entry
 * through decodeServiceData, and gathers the notes and any model key into an Advert. A model key
 * from manufacturer data takes priority over one from service data.
 */
package tech.ellavan.findmy

import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.ParcelUuid
import android.util.Log
import java.util.Locale
import java.util.UUID

/**
 * Decodes the part of Bluetooth LE that is readable off the air: service data, manufacturer
 * payloads and the model keys some accessories advertise. Everything is decoded on the device.
 */
object BleDecode {

  private const val TAG = "FindmyDecode"
  /** Low half of the Bluetooth base UUID. */
  private val BASE_LSB = UUID.fromString("00000000-0000-1000-8000-00805F9B34FB").leastSignificantBits

  @Volatile private var companies: Map<Int, String>? = null
  @Volatile private var uuidNames: Map<Int, String>? = null

  /** Read the tables on a background thread. Safe to call repeatedly; does nothing once loaded. */
  @Suppress("TooGenericExceptionCaught")
  fun warmUp(ctx: Context) {
    if (companies != null && uuidNames != null) return
    val app = ctx.applicationContext
    Thread {
        try {
          // If the first read throws, the second is not tried on this call. A later warmUp call
          // retries whichever map is still null.
          if (companies == null) companies = readTable(app, R.raw.bt_companies)
          if (uuidNames == null) uuidNames = readTable(app, R.raw.bt_uuids)
        } catch (t: Throwable) {
          // A table that fails to read stays null; lookups then fall back to bare numbers.
          Log.w(TAG, "assigned-number tables failed to load", t)
        }
      }
      .apply {
        // As a daemon, the loader thread does not keep the process alive.
        isDaemon = true
        name = "findmy-tables"
      }
      .start()
  }

  /** "0004<TAB>Qualcomm" lines; anything else is skipped. */
  private fun readTable(ctx: Context, resId: Int): Map<Int, String> {
    val m = HashMap<Int, String>(4096)
    ctx.resources.openRawResource(resId).bufferedReader().useLines { lines ->
      lines.forEach { line ->
        val i = line.indexOf('\t')
        // A tab at index 4 means exactly four characters of key, so "000D<TAB>Name" gives key 13.
        // Keys that are not hex are dropped by toIntOrNull, and a repeated key keeps the later
        // line's name.
        if (i == 4) {
          line.substring(0, i).toIntOrNull(16)?.let { m[it] = line.substring(i + 1) }
        }
      }
    }
    return m
  }

  /**
   * Masks to 16 bits first, so a wider or sign-extended id still finds its entry. Returns null
   * while the table is unloaded or has no such key.
   */
  fun companyName(id: Int): String? = companies?.get(id and 0xffff)

  /** "Texas Instruments Inc. (0x000D)" when the name is loaded, "0x000D" otherwise. */
  fun companyLabel(id: Int): String {
    // Id 13 becomes "d", then "D", then padded to "0x000D".
    val hex = "0x" + (id and 0xffff).toString(16).uppercase(Locale.US).padStart(4, '0')
    return companyName(id)?.let { "$it ($hex)" } ?: hex
  }

  /**
   * Returns the 16-bit alias only for 0000xxxx-0000-1000-8000-00805F9B34FB. The low half must
   * match the base, the low 32 bits of the high half must be 0x1000, and its top 16 bits must be
   * zero. For example, 0000FE2C-0000-1000-… has high half 0x0000FE2C00001000, so hi is 0xFE2C and
   * the result is 65068. 32-bit aliases return null.
   */
  fun shortUuid(u: UUID): Int? {
    if (u.leastSignificantBits != BASE_LSB) return null
    val msb = u.mostSignificantBits
    if (msb and 0xffffffffL != 0x1000L) return null // not bluetooth sig base
    val hi = msb ushr 32
    if (hi and 0xffff0000L != 0L) return null // not a 16-bit UUID
    return (hi and 0xffffL).toInt()
  }

  /** Assigned name for a 16-bit service UUID, or null. */
  fun uuidName(u: UUID): String? = shortUuid(u)?.let { uuidNames?.get(it) }

  /** "Name (0xFE2C)" when assigned, "0xFE2C" when not, the full UUID when it has no 16-bit form. */
  fun uuidLabel(u: UUID): String {
    // UUIDs with no 16-bit form skip the table and show in full.
    val s = shortUuid(u) ?: return u.toString()
    val hex = "0x" + s.toString(16).uppercase(Locale.US).padStart(4, '0')
    return uuidName(u)?.let { "$it ($hex)" } ?: hex
  }

  /**
   * stable tells whether the address can be expected to match later scans. label and explain are
   * user-facing text.
   */
  enum class AddressKind(val label: String, val stable: Boolean, val explain: String) {
    IDENTITY(
      "identity address · stable",
      true,
      "This phone is bonded with the device, so this is its identity address. It does not rotate.",
    ),
    PUBLIC("public address · stable", true, "A factory MAC. It does not change."),
    STATIC_OR_PUBLIC(
      "public or static-random · stable while powered",
      true,
      "Either a factory MAC or a static random address. Static random addresses are kept until the device reboots, so this is safe to hunt today but may differ after a power cycle.",
    ),
    RESOLVABLE_PRIVATE(
      "resolvable private · ROTATES",
      false,
      "A privacy address. It is regenerated roughly every 15 minutes, so it will stop matching. Pair with the device to hunt its identity address instead.",
    ),
    NON_RESOLVABLE_PRIVATE(
      "non-resolvable private · ROTATES",
      false,
      "A throwaway privacy address, regenerated frequently and not tied to any identity. Hunting it is only good for the next few minutes.",
    ),
    UNKNOWN("unknown", false, "The address could not be read."),
  }

  /** Address type from the top two bits of the first address byte; bonded devices use their identity address. */
  fun addressKind(address: String?, bonded: Boolean): AddressKind {
    // The bonded flag short-circuits the bit test entirely.
    if (bonded) return AddressKind.IDENTITY
    // Only the first two characters are parsed, so "C3:…" gives 0xC3. A null, short or non-hex
    // address is UNKNOWN.
    val first = address?.take(2)?.toIntOrNull(16) ?: return AddressKind.UNKNOWN
    // 0xC3 ushr 6 is 3, giving static or public. 0x4A gives 1, giving resolvable private. The
    // value 2 falls to the else branch.
    return when ((first ushr 6) and 3) {
      0 -> AddressKind.NON_RESOLVABLE_PRIVATE
      1 -> AddressKind.RESOLVABLE_PRIVATE
      3 -> AddressKind.STATIC_OR_PUBLIC
      else -> AddressKind.PUBLIC
    }
  }

  /** Everything worth showing from one advertisement, already formatted. */
  data class Advert(
    val companyId: Int? = null,
    val companyName: String? = null,
    val vendorNote: String? = null,
    val txPower: Int? = null,
    val services: List<UUID> = emptyList(),
    val serviceNotes: List<String> = emptyList(),
    val connectable: Boolean? = null,
    val legacy: Boolean? = null,
    val primaryPhy: String? = null,
    val secondaryPhy: String? = null,
    val advertisingSid: Int? = null,
    val periodicIntervalMs: Int? = null,
    val modelId: String? = null,
  ) {
    /** True when the advert carried nothing to show about the device. */
    fun isEmpty(): Boolean =
      companyId == null &&
        txPower == null &&
        services.isEmpty() &&
        serviceNotes.isEmpty() &&
        vendorNote == null &&
        modelId == null
  }

  /** Everything worth reading out of one advertisement, without connecting to the device. */
  fun decode(result: ScanResult): Advert {
    val rec = result.scanRecord
    val services = rec?.serviceUuids?.map { it.uuid }.orEmpty()

    var companyId: Int? = null
    var vendorNote: String? = null
    var modelId: String? = null

    rec?.manufacturerSpecificData?.let { md ->
      if (md.size() > 0) {
        // Only the first manufacturer entry is decoded. Further entries in the same record are not
        // read.
        companyId = md.keyAt(0)
        val (note, id) = decodeVendor(md.keyAt(0), md.valueAt(0))
        vendorNote = note
        modelId = id
      }
    }

    val serviceNotes =
      buildList {
        rec?.serviceData?.forEach { (pu, data) ->
          decodeServiceData(pu, data)?.let { (note, id) ->
            add(note)
            // A model key from manufacturer data is kept. Service data fills it only when none was
            // found, and the first service entry with a key wins.
            if (modelId == null) modelId = id
          }
        }
      }

    // Values outside -127..20 dBm, including the record's marker for an absent level, become null.
    val tx = rec?.txPowerLevel?.takeIf { it in -127..20 }

    // Each runCatching turns a throwing ScanResult getter into a null field instead of failing the
    // whole decode. The periodic interval comes in 1.25 ms units, so 80 becomes 80*125/100 = 100
    // ms. A value of 0 means none and stays null, as does an SID equal to SID_NOT_PRESENT.
    return Advert(
      companyId = companyId,
      companyName = companyId?.let { companyName(it) },
      vendorNote = vendorNote,
      txPower = tx,
      services = services,
      serviceNotes = serviceNotes,
      connectable = runCatching { result.isConnectable }.getOrNull(),
      legacy = runCatching { result.isLegacy }.getOrNull(),
      primaryPhy = runCatching { phyName(result.primaryPhy) }.getOrNull(),
      secondaryPhy = runCatching { phyName(result.secondaryPhy) }.getOrNull(),
      advertisingSid = runCatching { result.advertisingSid.takeIf { it != ScanResult.SID_NOT_PRESENT } }.getOrNull(),
      periodicIntervalMs =
        runCatching { result.periodicAdvertisingInterval.takeIf { it > 0 }?.let { it * 125 / 100 } }
          .getOrNull(),
      modelId = modelId,
    )
  }

  /**
   * Unrecognised codes are shown as "phy N" rather than dropped.
   */
  fun phyName(phy: Int): String =
    when (phy) {
      BluetoothDevice.PHY_LE_1M -> "LE 1M"
      BluetoothDevice.PHY_LE_2M -> "LE 2M"
      BluetoothDevice.PHY_LE_CODED -> "LE Coded (long range)"
      // PHY_UNUSED is reported for the secondary PHY of legacy adverts.
      ScanResult.PHY_UNUSED -> "unused"
      else -> "phy $phy"
    }

  /** Note on a manufacturer payload and, where the payload names a model, a key for it. */
  private fun decodeVendor(companyId: Int, d: ByteArray): Pair<String?, String?> =
    when (companyId) {
      // Ids not matched here give a null note and key, so Advert.vendorNote stays null.
      0x0075 -> // Samsung Electronics
        "Samsung proprietary payload (${d.size} bytes)" to null
      0x0006 -> // Microsoft
        "Microsoft device-association beacon" to null
      0x004C -> decodeApple(d)
      else -> null to null
    }

  private fun decodeApple(d: ByteArray): Pair<String?, String?> {
    if (d.isEmpty()) return null to null
    // The first byte selects the payload type and is read unsigned.
    return when (0xFF and d[0].toInt()) {
      0x05 -> "Apple AirDrop" to null
      0x07 -> {
        // Bytes 2 and 3 become the model word: 07 19 01 20 gives "0120" and key "apple:0120". With
        // fewer than 4 bytes, both are omitted. Because + binds tighter than the infix to, the
        // whole concatenated string becomes the note.
        val word = if (d.size >= 4) hex(d, 2, 2) else null
        "Apple proximity pairing" + (if (word != null) " · model word 0x$word" else "") to word?.let { "apple:$it" }
      }
      0x0C -> "Apple Handoff" to null
      0x10 -> "Apple Nearby (handoff-class payload)" to null
      0x12 -> "Apple Find My / offline finding beacon" to null
      0x02 ->
        if (d.size >= 23) {
          val uuid = hex(d, 2, 16)
          val major = ((d[18].toInt() and 0xFF) shl 8) or (d[19].toInt() and 0xFF)
          val minor = ((d[20].toInt() and 0xFF) shl 8) or (d[21].toInt() and 0xFF)
          "iBeacon · " +
            uuid +
            " · major " +
            major +
            " minor " +
            minor +
            " · " +
            d[22].toInt() +
            " dBm @1m" to "ibeacon:$uuid/$major/$minor"
        } else "iBeacon (truncated)" to null
      else -> "Apple payload type 0x" + (0xFF and d[0].toInt()).toString(16).padStart(2, '0').uppercase(Locale.US) + " (${d.size} bytes)" to null
    }
  }

  private fun decodeServiceData(pu: ParcelUuid, data: ByteArray): Pair<String, String?>? {
    // Only 16-bit service UUIDs are decoded. Other UUIDs, and any branch below that yields null,
    // add no note. Unlisted ids get a note only when the loaded table names them.
    val id = shortUuid(pu.uuid) ?: return null
    return when (id) {
      0xFE2C -> { // Google Fast Pair
        // Exactly 3 bytes is read as a model id, so 0A 0B 0C gives "0A0B0C" and key
        // "fastpair:0A0B0C". Any other length gets a note without a key.
        if (data.size == 3) {
          val hex = hex(data, 0, 3)
          "Google Fast Pair · model ID 0x$hex (identifies the model, not the unit)" to "fastpair:$hex"
        } else {
          "Google Fast Pair · paired-device beacon (${data.size} bytes)" to null
        }
      }
      0xFEED -> "Tile tracker" to null
      0xFD6F -> "Exposure Notification (contact tracing) — not a findable device" to null
      // The first byte, read unsigned, is shown only when it is at most 100. Empty data or a
      // larger value gives no note.
      0x180F -> // Battery Service
        data.firstOrNull()?.toInt()?.and(0xFF)?.takeIf { it <= 100 }?.let { "Battery $it% (advertised)" to null }
      else -> uuidNames?.get(id)?.let { "$it service data (${data.size} bytes)" to null }
    }
  }

  /**
   * The end is clamped to the array size, so a short array yields fewer digits instead of
   * throwing. Bytes 0A FF with len 3 give "0AFF".
   */
  private fun hex(b: ByteArray, from: Int, len: Int): String =
    buildString { for (i in from until minOf(from + len, b.size)) append("%02X".format(Locale.US, b[i].toInt() and 0xFF)) }

  /** Device class -> label, for the few classes worth calling out. */
  fun classLabel(cls: BluetoothClass?): String? {
    if (cls == null) return null
    // Exact device classes are checked first. Anything else falls back to its major class, and an
    // unlisted major class gives null.
    return when (cls.deviceClass) {
      BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE -> "Hands-free"
      BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES -> "Headphones"
      BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET -> "Headset"
      BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO -> "Car audio"
      BluetoothClass.Device.WEARABLE_WRIST_WATCH -> "Watch"
      BluetoothClass.Device.HEALTH_PULSE_RATE -> "Heart-rate monitor"
      BluetoothClass.Device.COMPUTER_LAPTOP -> "Laptop"
      BluetoothClass.Device.COMPUTER_HANDHELD_PC_PDA -> "Handheld"
      BluetoothClass.Device.WEARABLE_GLASSES -> "Glasses"
      BluetoothClass.Device.PHONE_SMART -> "Phone"
      BluetoothClass.Device.TOY_CONTROLLER -> "Controller"
      BluetoothClass.Device.AUDIO_VIDEO_MICROPHONE -> "Microphone"
      BluetoothClass.Device.AUDIO_VIDEO_LOUDSPEAKER -> "Speaker"
      BluetoothClass.Device.AUDIO_VIDEO_PORTABLE_AUDIO -> "Portable audio"
      BluetoothClass.Device.AUDIO_VIDEO_SET_TOP_BOX -> "Set-top box"
      BluetoothClass.Device.AUDIO_VIDEO_HIFI_AUDIO -> "Hi-fi audio"
      BluetoothClass.Device.AUDIO_VIDEO_VCR -> "Video recorder"
      BluetoothClass.Device.AUDIO_VIDEO_VIDEO_CAMERA -> "Camera"
      BluetoothClass.Device.AUDIO_VIDEO_VIDEO_DISPLAY_AND_LOUDSPEAKER -> "Display + speaker"
      else ->
        when (cls.majorDeviceClass) {
          BluetoothClass.Device.Major.PHONE -> "Phone"
          BluetoothClass.Device.Major.COMPUTER -> "Computer"
          BluetoothClass.Device.Major.AUDIO_VIDEO -> "Audio device"
          BluetoothClass.Device.Major.WEARABLE -> "Wearable"
          BluetoothClass.Device.Major.PERIPHERAL -> "Peripheral"
          BluetoothClass.Device.Major.HEALTH -> "Health device"
          BluetoothClass.Device.Major.IMAGING -> "Imaging device"
          BluetoothClass.Device.Major.TOY -> "Toy"
          else -> null
        }
    }
  }
}
