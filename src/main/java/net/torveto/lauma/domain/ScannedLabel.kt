package net.torveto.lauma.domain

/** What a scanned label resolves to. */
sealed interface ScannedLabel {
    /** A code to adopt. */
    data class Adopt(val code: String) : ScannedLabel

    /** An infrastructure node, by its hex id. */
    data class Infra(val nodeHex: String) : ScannedLabel
}

/** Crockford base-32 alphabet used by LAUMA Enrollment IDs, without I, L, O, or U. */
private const val CROCKFORD = "0-9A-HJKMNP-TV-Z"
private const val CODE_LENGTH = 16

private val FRAGMENT = Regex("#(adopt|infra)=([^#&\\s]+)", RegexOption.IGNORE_CASE)
private val BARE_HEX = Regex("^!?[0-9a-fA-F]{8}$")
/**
 * Either all three display hyphens or none; a partly hyphenated code does not match.
 */
private val BARE_CODE = Regex(
    "^(?:[$CROCKFORD]{4}-){3}[$CROCKFORD]{4}$|^[$CROCKFORD]{$CODE_LENGTH}$",
    RegexOption.IGNORE_CASE,
)

/**
 * Parse [raw] into a LAUMA [ScannedLabel], or return null if it isn't one.
 *
 * The fragment form is tried first, then bare-text values. Crockford matching is
 * case-insensitive and accepts the code with or without the display hyphens.
 */
fun parseScannedLabel(raw: String): ScannedLabel? {
    val text = raw.trim()
    if (text.isEmpty()) return null

    // 1. Fragment, wherever it appears: #adopt=code or #infra=hex.
    FRAGMENT.find(text)?.let { match ->
        val value = match.groupValues[2].percentDecode().trim()
        // A blank fragment value rejects the whole input; the bare forms are not tried.
        if (value.isEmpty()) return null
        // Any key other than "adopt" can only be "infra", because the pattern allows no other key.
        return when (match.groupValues[1].lowercase()) {
            "adopt" -> ScannedLabel.Adopt(value.normaliseCode())
            else -> ScannedLabel.Infra(value.normaliseHex())
        }
    }
    // 2. Bare 8-hex node id, with or without the leading `!`.
    if (BARE_HEX.matches(text)) return ScannedLabel.Infra(text.normaliseHex())
    // 3. Bare Crockford code.
    if (BARE_CODE.matches(text)) return ScannedLabel.Adopt(text.normaliseCode())
    return null
}

/** Uppercase the 16-character ID and restore the canonical display hyphens. */
private fun String.normaliseCode(): String {
    val bare = filterNot { it.isWhitespace() || it == '-' }.uppercase()
    // Values that are not 16 characters stay as given, only trimmed and uppercased.
    if (bare.length != CODE_LENGTH) return trim().uppercase()
    // "0123456789abcdef" becomes "0123-4567-89AB-CDEF".
    return bare.chunked(4).joinToString("-")
}

/** Drop a leading `!`, lowercase the hex, and prefix the result with `!`. */
private fun String.normaliseHex(): String = "!" + trim().removePrefix("!").lowercase()

/** Decode each `%XX` escape to a single character and leave malformed escapes untouched. */
private fun String.percentDecode(): String {
    if ('%' !in this) return this
    return buildString(length) {
        var index = 0
        while (index < this@percentDecode.length) {
            val character = this@percentDecode[index]
            val value =
                if (character == '%' && index + 2 < this@percentDecode.length) {
                    this@percentDecode.substring(index + 1, index + 3).toIntOrNull(16)
                } else {
                    null
                }
            if (value == null) {
                append(character)
                index += 1
            } else {
                append(value.toChar())
                index += 3
            }
        }
    }
}
