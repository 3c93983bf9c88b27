package app.effects

import com.gravix.effects.GfxException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.regex.Pattern
import java.util.zip.CRC32
import org.json.JSONArray
import org.json.JSONObject

// Checks on model, tracking and archive input, with helpers that read and clamp numbers and arrays
// and collect warnings.
object ConfigValidator {

    val modelKeys = listOf("springs", "clips", "idleClip", "material", "credits", "lossFade")

    // True when formatVersion is 16 to 21 and a number in exponent form inside the objectKey object
    // overflows to infinity.
    fun containsInfiniteNumber(jsonText: String, objectKey: String): Boolean {
        // This matches a whole-number formatVersion of 16 through 21 only; the lookahead rejects
        // values such as 160, 16.5 or 16e1.
        if (!Pattern.compile("\"formatVersion\"\\s*:\\s*(?:1[6789]|2[01])(?![0-9.eE])").matcher(jsonText).find()) return false
        val marker = Pattern.compile("\"" + objectKey + "\"\\s*:\\s*\\{").matcher(jsonText)
        if (!marker.find()) return false
        // The scan ends at the first closing brace after the object opens, so a nested object cuts
        // it short. With no brace it runs to the end of the text.
        val end = jsonText.indexOf('}', marker.end()).let { if (it < 0) jsonText.length else it }
        // Only exponent-form literals are checked. "1e999" or "-2E400" parse to an infinity, while
        // long plain digit strings are not matched.
        val numberPattern = Regex("-?\\d+(\\.\\d+)?[eE][+-]?\\d+")
        for (match in numberPattern.findAll(jsonText.substring(marker.end(), end))) {
            if (match.value.toDouble().isInfinite()) return true
        }
        return false
    }

    fun readMappedVec3(
        mapFn: ClampFunction, parseFn: (Any?, String) -> Any?, value: Any?, range: DoubleArray,
        default: DoubleArray, path: String,
    ): DoubleArray {
        // A copy is returned so callers never change the shared default array.
        if (isAbsent(value)) return default.copyOf()
        if (value is JSONArray && value.length() == 3) {
            // mapFn must return a Number, and each element's path is passed along for messages.
            return DoubleArray(3) { (mapFn.invoke(parseFn.invoke(value.opt(it), "$path[$it]"), range, "$path[$it]") as Number).toDouble() }
        }
        throw GfxException("E_MODEL", "$path must be an array of 3 numbers")
    }

    fun readDoubleArray(
        bounds: ModelContext, path: String, obj: JSONObject,
        warnings: ArrayList<String>, fieldName: String, count: Int,
    ): DoubleArray {
        // getValue throws if fieldName has no range or default entry; the range is read as [min,
        // max].
        val baseRange = bounds.arrayRanges.getValue(fieldName) as DoubleArray
        val defaultVal = bounds.arrayDefaults.getValue(fieldName) as DoubleArray
        return readClampedArray(path, obj, warnings, fieldName, count, baseRange, defaultVal)
    }

    fun readClampedArray(
        label: String, obj: JSONObject, warnings: ArrayList<String>,
        fields: String, size: Int, bounds: DoubleArray, default: DoubleArray,
    ): DoubleArray {
        // A missing key or JSON null yields a copy of the default, so callers may change the
        // result without touching the default.
        val v = obj.opt(fields).let { if (it == JSONObject.NULL) null else it } ?: return default.copyOf()
        val arr = if (v is JSONArray && v.length() == size) v else null
        // The length must match exactly, and the whole array is validated before any clamping, so
        // a bad element throws without adding warnings.
        if (arr == null || (0 until size).any {
                val el = arr.opt(it)
                el !is Number || el.toDouble().let { d -> d.isNaN() || d.isInfinite() }
            }) {
            throw GfxException("E_PARTICLE", "$label.$fields must be an array of $size numbers")
        }
        return DoubleArray(size) { warnings.clampWithWarning((arr[it] as Number).toDouble(), bounds[0], bounds[1], "$label.$fields[$it]").toDouble() }
    }

    fun readClampedVec3(
        warnings: ArrayList<String>, value: Any?, bounds: DoubleArray, default: DoubleArray, path: String,
    ): DoubleArray {
        val v = value.let { if (it == JSONObject.NULL) null else it } ?: return default.copyOf()
        val arr = if (v is JSONArray && v.length() == 3) v else null
        if (arr == null) throw GfxException("E_MODEL", "$path must be an array of 3 numbers")
        return DoubleArray(3) {
            warnings.clampToRange(requireFiniteNumber(arr.opt(it), "$path[$it]"), bounds, "$path[$it]").toDouble()
        }
    }

    fun readInt(
        bounds: ModelContext, path: String, obj: JSONObject, warnings: ArrayList<String>, fieldName: String,
    ): Double {
        // The range array holds min, max and default. An absent field returns the default without
        // clamping, and the result is not rounded.
        val triple = bounds.scalarRanges.getValue(fieldName) as DoubleArray
        val value = obj.opt(fieldName).let { if (it == JSONObject.NULL) null else it }
            ?: return triple[2]
        return warnings.clampWithWarning(parseFiniteNumber(value, "$path.$fieldName"), triple[0], triple[1], "$path.$fieldName").toDouble()
    }

    fun parseFiniteNumber(value: Any?, path: String): Double {
        // Only JSON numbers pass; a numeric string such as "3" is rejected.
        val result = value as? Number
            ?: throw GfxException("E_VALUE", "$path must be a number, got ${JSONObject.wrap(value)}")
        val d = result.toDouble()
        if (d.isNaN() || d.isInfinite()) throw GfxException("E_VALUE", "$path is not finite")
        return d
    }

    /**
     * Example: 1.5 with min 0 and max 1 returns 1.0 and adds a warning, while an in-range value
     * adds nothing.
     */
    fun ArrayList<String>.clampWithWarning(value: Double, min: Double, max: Double, path: String): Double {
        val clamped = minOf(max, maxOf(min, value))
        if (clamped == value) return clamped
        add("$path=$value is outside [$min, $max] and was clamped to $clamped")
        return clamped
    }

    fun ArrayList<String>.clampToRange(value: Double, range: DoubleArray, path: String): Double {
        val clamped = minOf(range[1], maxOf(range[0], value))
        if (clamped == value) return clamped
        add("$path=$value is outside [${range[0]}, ${range[1]}] and was clamped to $clamped")
        return clamped
    }

    // ------------------------------------------------------------------ gfx parser

    /** Returns entry name → payload bytes. Throws [GfxException] with the .gfx error codes. */
    fun readGfxArchive(bytes: ByteArray, params: ArchiveLimits): LinkedHashMap<String, ByteArray> {
        val manifestNames = params.requiredEntries
        val texturePaths = params.baseMaxBytes

        // resolve caps
        val textureCap =
            q7.b_2.b(
                texturePaths,
                params.firstAssetGroup.maxBytes,
                params.secondAssetGroup.maxBytes,
                params.thirdAssetGroup.maxBytes,
            )
        val fileCount =
            q7.b_2.b(
                params.baseMaxEntries,
                params.firstAssetGroup.maxEntries,
                params.secondAssetGroup.maxEntries,
                params.thirdAssetGroup.maxEntries,
                params.model.maxEntries,
            )
        if (bytes.size.toLong() > textureCap) {
            throw GfxException("E_TOO_LARGE", "file is ${bytes.size} bytes, cap $textureCap")
        }
        // 22 bytes is the size of an end record with no comment, the smallest possible archive.
        if (bytes.size < 22) throw GfxException("E_NOT_ZIP", "too short to be a .gfx")

        val allowedNames = (
            manifestNames +
                params.optionalEntries +
                params.firstAssetGroup.entryNames +
                params.secondAssetGroup.entryNames +
                params.thirdAssetGroup.entryNames +
                params.model.entryNames
            ).toSet()
        val capsByName =
            mapOf(
                "manifest.json" to params.manifestCap,
                "lut.png" to params.lutCap,
                "thumb.jpg" to params.thumbCap,
            ) +
                params.firstAssetGroup.entryNames.associateWith { params.firstAssetGroup.entryCap } +
                params.secondAssetGroup.entryNames.associateWith { params.secondAssetGroup.entryCap } +
                params.thirdAssetGroup.entryNames.associateWith { params.thirdAssetGroup.entryCap } +
                params.model.entryNames.associateWith { params.model.entryCap }

        val buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        // The end record is read at a fixed 22 bytes from the end, which only works when it
        // carries no comment. Its fields are at 4 and 6 (disk numbers), 8 and 10 (entry counts),
        // 12 (directory size), 16 (directory offset) and 20 (comment length).
        val eocd = bytes.size - 22
        if (buf.getInt(eocd).toLong() and 0xFFFFFFFFL != 0x06054b50L) {
            throw GfxException("E_NOT_ZIP", "no end-of-archive record at the end (truncated, or has a comment)")
        }
        if (buf.getShort(eocd + 4).toInt() and 0xFFFF != 0 || buf.getShort(eocd + 6).toInt() and 0xFFFF != 0) {
            throw GfxException("E_ZIP_STRUCTURE", "multi-disk archives are not supported")
        }
        // Both entry-count fields must agree. A count of zero, or one above the resolved entry
        // limit, is rejected.
        val count = buf.getShort(eocd + 8).toInt() and 0xFFFF
        if (count != buf.getShort(eocd + 10).toInt() and 0xFFFF) {
            throw GfxException("E_ZIP_STRUCTURE", "entry counts disagree")
        }
        if (count == 0) throw GfxException("E_MISSING_MANIFEST", "archive is empty")
        if (count > fileCount) {
            throw GfxException("E_EXTRA_ENTRY", "$count entries, at most $fileCount allowed")
        }
        val centralSize = buf.getInt(eocd + 12).toLong() and 0xFFFFFFFFL
        val centralOffset = buf.getInt(eocd + 16).toLong() and 0xFFFFFFFFL
        if (buf.getShort(eocd + 20).toInt() and 0xFFFF != 0) {
            throw GfxException("E_ZIP_STRUCTURE", "archive comments are not allowed")
        }
        // This leaves no gap between the central directory and the end record. It also keeps both
        // values at or below bytes.size, so the later toInt() conversions cannot overflow.
        if (centralSize + centralOffset != eocd.toLong()) {
            throw GfxException("E_ZIP_STRUCTURE", "central directory does not end where the end record starts")
        }

        // central directory
        var cursor = centralOffset.toInt()
        var localCursor = 0L
        val result = LinkedHashMap<String, ByteArray>()
        for (i in 0 until count) {
            // A central directory header is 46 bytes before the name.
            if (cursor + 46 > eocd || buf.getInt(cursor).toLong() and 0xFFFFFFFFL != 0x02014b50L) {
                throw GfxException("E_ZIP_STRUCTURE", "bad central directory entry $i")
            }
            val flags = buf.getShort(cursor + 8).toInt() and 0xFFFF
            val method = buf.getShort(cursor + 10).toInt() and 0xFFFF
            val crc = buf.getInt(cursor + 16).toLong() and 0xFFFFFFFFL
            val compressed = buf.getInt(cursor + 20).toLong() and 0xFFFFFFFFL
            val uncompressed = buf.getInt(cursor + 24).toLong() and 0xFFFFFFFFL
            val nameLen = buf.getShort(cursor + 28).toInt() and 0xFFFF
            val extraLen = buf.getShort(cursor + 30).toInt() and 0xFFFF
            val commentLen = buf.getShort(cursor + 32).toInt() and 0xFFFF
            val localOffset = buf.getInt(cursor + 42).toLong() and 0xFFFFFFFFL
            if (cursor + 46 + nameLen > eocd) {
                throw GfxException("E_ZIP_STRUCTURE", "central directory entry $i runs past its end")
            }
            // ISO-8859-1 maps each byte to one char, so names compare byte for byte with the local
            // copy and the allowlist.
            val name = String(bytes, cursor + 46, nameLen, Charsets.ISO_8859_1)

            // Bit 0 is tested first so encrypted entries get their own code. Any other flag is
            // then rejected, including bit 3, which would put the sizes in a trailing data
            // descriptor.
            if (flags and 1 != 0) throw GfxException("E_ENCRYPTED", "entry \"$name\" is encrypted")
            if (flags != 0) {
                throw GfxException("E_ZIP_STRUCTURE", "entry \"$name\" has unsupported flags 0x${flags.toString(16)}")
            }
            if (method != 0) {
                throw GfxException(
                    "E_COMPRESSED",
                    "entry \"$name\" is compressed (method $method); .gfx entries must be STORED",
                )
            }
            if (compressed != uncompressed) {
                throw GfxException("E_COMPRESSED", "entry \"$name\" sizes disagree")
            }
            if (extraLen != 0 || commentLen != 0) {
                throw GfxException("E_ZIP_STRUCTURE", "entry \"$name\" carries extra fields or a comment")
            }
            if (name !in allowedNames) {
                throw GfxException(
                    "E_EXTRA_ENTRY",
                    "entry name \"$name\" is not allowed (only ${allowedNames.joinToString(", ")})",
                )
            }
            if (name in result) throw GfxException("E_DUPLICATE_ENTRY", "entry \"$name\" appears twice")
            if (uncompressed > capsByName.getValue(name)) {
                throw GfxException("E_ENTRY_TOO_LARGE", "\"$name\" is $uncompressed bytes, cap ${capsByName.getValue(name)}")
            }

            if (localOffset != localCursor) {
                throw GfxException("E_ZIP_STRUCTURE", "entry \"$name\" starts at $localOffset, expected $localCursor")
            }
            var lh = localOffset.toInt()
            // A local header is 30 bytes and must lie before the central directory.
            if (lh + 30 > centralOffset || buf.getInt(lh).toLong() and 0xFFFFFFFFL != 0x04034b50L) {
                throw GfxException("E_ZIP_STRUCTURE", "bad local header for \"$name\"")
            }
            // The local header fields must repeat the central directory, so both views describe
            // the same bytes. They are at 6 (flags), 8 (method), 14 (CRC), 18 and 22 (sizes), 26
            // (name length) and 28 (extra length).
            if (buf.getShort(lh + 6).toInt() and 0xFFFF != 0 || buf.getShort(lh + 8).toInt() and 0xFFFF != 0 ||
                buf.getInt(lh + 14).toLong() and 0xFFFFFFFFL != crc ||
                buf.getInt(lh + 18).toLong() and 0xFFFFFFFFL != compressed ||
                buf.getInt(lh + 22).toLong() and 0xFFFFFFFFL != uncompressed ||
                buf.getShort(lh + 26).toInt() and 0xFFFF != nameLen ||
                buf.getShort(lh + 28).toInt() and 0xFFFF != 0
            ) {
                throw GfxException("E_ZIP_STRUCTURE", "local header for \"$name\" disagrees with the central directory")
            }
            lh += 30
            if (lh + nameLen > centralOffset) {
                throw GfxException("E_ZIP_STRUCTURE", "local name for \"$name\" runs past the central directory")
            }
            if (String(bytes, lh, nameLen, Charsets.ISO_8859_1) != name) {
                throw GfxException("E_ZIP_STRUCTURE", "local name mismatch for \"$name\"")
            }
            lh += nameLen

            // Entries must be packed back to back from offset 0, in central-directory order, so
            // the next local header must start where this payload ends. Example: an entry named
            // "lut.png" (7 bytes) holding 100 bytes ends at 30 + 7 + 100 = 137, so the next
            // entry's local offset must be 137.
            localCursor = lh + uncompressed
            if (localCursor > centralOffset) {
                throw GfxException("E_ZIP_STRUCTURE", "\"$name\" runs past the central directory (truncated?)")
            }
            // Entries are STORED, so the payload is the raw slice, and its CRC-32 must match
            // before it is kept.
            val payload = bytes.sliceArray(lh until localCursor.toInt())
            val realCrc = CRC32().also { it.update(payload) }.value
            if (realCrc != crc) throw GfxException("E_CRC", "\"$name\" is corrupt (CRC mismatch)")
            result[name] = payload
            // extraLen and commentLen are zero here, so this step is 46 plus the name length.
            cursor += 46 + nameLen + extraLen + commentLen
        }
        // This check and the next one ensure no bytes sit outside a known header or payload.
        if (localCursor != centralOffset) {
            throw GfxException("E_ZIP_STRUCTURE", "unaccounted bytes between the last entry and the central directory")
        }
        if (cursor != eocd) {
            throw GfxException("E_ZIP_STRUCTURE", "central directory is longer than its entries")
        }
        for (required in manifestNames) {
            if (required !in result) throw GfxException("E_MISSING_MANIFEST", "required entry \"$required\" is missing")
        }
        return result
    }

    fun parseTrackingNeeds(v: Any?, trackingAllowlist: TrackingOptions, warnings: ArrayList<String>): List<Any?> {
        val track = v.let { if (it == JSONObject.NULL) null else it } as? JSONObject
            ?: throw GfxException("E_TRACKING", "tracking must be an object")
        val keys = track.keys()
        while (keys.hasNext()) {
            val k = keys.next()
            // Unknown keys only warn, and needs is the only key read.
            if (k != "needs") warnings += "tracking.$k is not a known parameter and was ignored"
        }
        val needsValue = track.opt("needs")
        val needsAbsent = needsValue == null || needsValue == JSONObject.NULL
        // A missing or null needs means no tracking requirements.
        if (needsAbsent) return emptyList()
        val arr = if (needsValue is JSONArray) needsValue else null
            ?: throw GfxException("E_TRACKING", "tracking.needs must be an array")
        val needs = ArrayList<Any?>()
        for (i in 0 until arr.length()) {
            val slot = arr.get(i)
            if (slot !is String || slot !in trackingAllowlist.allowedNeeds) {
                throw GfxException(
                    "E_TRACKING",
                    "tracking.needs[$i] must be one of ${trackingAllowlist.allowedNeeds.joinToString(" | ")}, got ${JSONObject.wrap(slot)}",
                )
            }
            // The listed order is kept, and each need may appear once.
            if (slot in needs) throw GfxException("E_TRACKING", "tracking.needs[$i]: \"$slot\" is listed twice")
            needs += slot
        }
        return needs
    }

}
