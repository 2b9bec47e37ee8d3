package net.torveto.lauma.domain.mesh

import java.io.ByteArrayOutputStream

/**
 * Protobuf wire format, read and written by hand: a record parses into its fields by number,
 * each number holding its values in the order they came. A varint is held as a Long, a 64-bit
 * value as a ULong, a length-delimited one as a ByteArray and a 32-bit one as an Int. Readers
 * take the last value of the wanted kind, as protobuf does for a repeated scalar.
 */

// Wire types.
private const val WIRE_VARINT = 0
private const val WIRE_64BIT = 1
private const val WIRE_LEN = 2
private const val WIRE_32BIT = 5

private const val UINT32_MASK = 0xFFFFFFFFL

// --- read ---

/** The fields of [buf] by number, in the order first met. Throws [ProtobufException] when malformed. */
internal fun parse(buf: ByteArray): Map<Int, List<Any>> {
    val fields = LinkedHashMap<Int, MutableList<Any>>()
    for (span in spans(buf)) {
        // Skip the key again to reach the value.
        val at = readVarint(buf, span.start).second
        val value: Any = when (span.wire) {
            WIRE_VARINT -> readVarint(buf, at).first
            WIRE_64BIT -> littleEndian(buf, at, 8).toULong()
            WIRE_LEN -> buf.copyOfRange(readVarint(buf, at).second, span.end)
            else -> littleEndian(buf, at, 4).toInt()
        }
        fields.getOrPut(span.field) { mutableListOf() }.add(value)
    }
    return fields
}

internal fun has(f: Map<Int, List<Any>>, field: Int): Boolean = !f[field].isNullOrEmpty()

/** An embedded message, parsed; null when absent. */
internal fun message(f: Map<Int, List<Any>>, field: Int): Map<Int, List<Any>>? = bytes(f, field)?.let { parse(it) }

@JvmName("messageOf")
internal fun Map<Int, List<Any>>.message(field: Int): Map<Int, List<Any>>? = message(this, field)

/** A uint32; 0 when absent. */
internal fun uint(f: Map<Int, List<Any>>, field: Int): Long = uintOrNull(f, field) ?: 0L

internal fun uintOrNull(f: Map<Int, List<Any>>, field: Int): Long? = f.lastOf<Long>(field)?.and(UINT32_MASK)

@JvmName("uintOrNullOf")
internal fun Map<Int, List<Any>>.uintOrNull(field: Int): Long? = uintOrNull(this, field)

/** An int32; 0 when absent. Negative values come sign-extended to 64 bits, so the low 32 bits are kept. */
internal fun int32(f: Map<Int, List<Any>>, field: Int): Int = f.int32OrNull(field) ?: 0

internal fun Map<Int, List<Any>>.int32OrNull(field: Int): Int? = lastOf<Long>(field)?.toInt()

internal fun Map<Int, List<Any>>.sfixed32OrNull(field: Int): Int? = lastOf<Int>(field)

/** An unsigned fixed32; 0 when absent. */
internal fun fixed32(f: Map<Int, List<Any>>, field: Int): Long = fixed32OrNull(f, field) ?: 0L

internal fun fixed32OrNull(f: Map<Int, List<Any>>, field: Int): Long? = f.lastOf<Int>(field)?.let { it.toLong() and UINT32_MASK }

@JvmName("fixed32OrNullOf")
internal fun Map<Int, List<Any>>.fixed32OrNull(field: Int): Long? = fixed32OrNull(this, field)

/** A float; null when absent. */
internal fun float(f: Map<Int, List<Any>>, field: Int): Float? = f.lastOf<Int>(field)?.let { Float.fromBits(it) }

@JvmName("floatOf")
internal fun Map<Int, List<Any>>.float(field: Int): Float? = float(this, field)

/** A bool; false when absent. */
internal fun bool(f: Map<Int, List<Any>>, field: Int): Boolean = (f.lastOf<Long>(field) ?: 0L) != 0L

internal fun bytes(f: Map<Int, List<Any>>, field: Int): ByteArray? = f.lastOf<ByteArray>(field)

/** A UTF-8 string; null when absent. */
internal fun string(f: Map<Int, List<Any>>, field: Int): String? = bytes(f, field)?.decodeToString()

private inline fun <reified T> Map<Int, List<Any>>.lastOf(field: Int): T? = this[field]?.lastOrNull { it is T } as T?

// --- write ---

internal fun wVarint(field: Int, value: Long): ByteArray = key(field, WIRE_VARINT) + varint(value)

/** An Int is widened with its sign, so a negative int32 takes ten bytes as protobuf wants. */
internal fun wVarint(field: Int, value: Int): ByteArray = wVarint(field, value.toLong())

internal fun wBool(field: Int, value: Boolean): ByteArray = wVarint(field, if (value) 1L else 0L)

internal fun wBytes(field: Int, value: ByteArray): ByteArray = key(field, WIRE_LEN) + varint(value.size.toLong()) + value

internal fun wString(field: Int, value: String): ByteArray = wBytes(field, value.encodeToByteArray())

/** The low 32 bits of [value], little-endian. */
internal fun wFixed32(field: Int, value: Long): ByteArray =
    key(field, WIRE_32BIT) + ByteArray(4) { i -> (value shr (8 * i) and 0xFF).toByte() }

/**
 * This record with every occurrence of each field in [replacements] taken out and the field's
 * new encoding (none when null) put where the first occurrence stood, or at the end when the
 * field was absent. All other fields stay as they were, byte for byte.
 */
internal fun ByteArray.replaceFields(replacements: Map<Int, ByteArray?>): ByteArray {
    val out = ByteArrayOutputStream(size)
    val placed = mutableSetOf<Int>()
    for (span in spans(this)) {
        if (span.field !in replacements) {
            out.write(this, span.start, span.end - span.start)
        } else if (placed.add(span.field)) {
            replacements[span.field]?.let { out.write(it) }
        }
    }
    for ((field, encoded) in replacements) {
        if (field !in placed && encoded != null) out.write(encoded)
    }
    return out.toByteArray()
}

// --- wire ---

/** Where each field of [buf] sits, key included. Throws [ProtobufException] when malformed. */
private fun spans(buf: ByteArray): List<FieldSpan> {
    val spans = mutableListOf<FieldSpan>()
    var at = 0
    while (at < buf.size) {
        val start = at
        val (key, afterKey) = readVarint(buf, at)
        val field = key ushr 3
        val wire = (key and 7).toInt()
        if (field < 1 || field > 0x1FFFFFFF) throw ProtobufException("bad field number $field at $start")
        at = when (wire) {
            WIRE_VARINT -> readVarint(buf, afterKey).second
            WIRE_64BIT -> fixed(buf, afterKey, 8)
            WIRE_LEN -> {
                val (length, from) = readVarint(buf, afterKey)
                if (length < 0 || length > buf.size - from) {
                    throw ProtobufException("field $field: length $length overruns the buffer")
                }
                from + length.toInt()
            }
            WIRE_32BIT -> fixed(buf, afterKey, 4)
            else -> throw ProtobufException("field $field: unsupported wire type $wire")
        }
        spans += FieldSpan(field.toInt(), wire, start, at)
    }
    return spans
}

/** A varint at [at]: its value and the offset after it. */
private fun readVarint(buf: ByteArray, at: Int): Pair<Long, Int> {
    var value = 0L
    var shift = 0
    var i = at
    while (true) {
        if (i >= buf.size) throw ProtobufException("truncated varint at $at")
        if (shift >= 64) throw ProtobufException("varint too long at $at")
        val b = buf[i++].toInt() and 0xFF
        value = value or ((b and 0x7F).toLong() shl shift)
        if (b and 0x80 == 0) return value to i
        shift += 7
    }
}

/** The offset after a [width]-byte fixed value at [at]. */
private fun fixed(buf: ByteArray, at: Int, width: Int): Int {
    if (width > buf.size - at) throw ProtobufException("truncated fixed$width at $at")
    return at + width
}

private fun littleEndian(buf: ByteArray, at: Int, width: Int): Long {
    var value = 0L
    for (i in 0 until width) value = value or ((buf[at + i].toLong() and 0xFF) shl (8 * i))
    return value
}

private fun key(field: Int, wire: Int): ByteArray = varint((field.toLong() shl 3) or wire.toLong())

private fun varint(value: Long): ByteArray {
    val out = ByteArrayOutputStream(10)
    var v = value
    while (v and 0x7FL.inv() != 0L) {
        out.write(((v and 0x7F) or 0x80).toInt())
        v = v ushr 7
    }
    out.write(v.toInt())
    return out.toByteArray()
}
