package net.torveto.lauma.domain.mesh

/**
 * Reads routing (ack / nak) payloads: the error reason they carry and a
 * readable name for it.
 */
object Routing {

    /** `Routing.error_reason`. `0` is NONE — no error. */
    const val NONE = 0

    /**
     * `PKI_SEND_FAIL_PUBLIC_KEY`: the radio holds no public key for the peer.
     */
    const val PKI_SEND_FAIL_PUBLIC_KEY = 39

    /**
     * The `error_reason` carried in [payload], or null when there is no error.
     *
     * Never throws: a payload that will not parse reads as "no reason given".
     */
    fun error(payload: ByteArray): Int? {
        // Any parse failure or missing field becomes null here, so malformed payloads read as no
        // error.
        val reason = runCatching { uintOrNull(parse(payload), ERROR_REASON)?.toInt() }.getOrNull()
        // NONE also maps to null, so callers only ever see a real error code.
        return reason?.takeIf { it != NONE }
    }

    /** A short label for a reason code; falls back to the number for unknown codes. */
    fun name(code: Int): String = NAMES[code] ?: "error $code"

    /**
     * Protobuf field number of `error_reason` in the Routing message.
     */
    private const val ERROR_REASON = 3

    /**
     * Codes 10–31 have no entry; name() renders those as "error N".
     */
    private val NAMES = mapOf(
        1 to "NO_ROUTE",
        2 to "GOT_NAK",
        3 to "TIMEOUT",
        4 to "NO_INTERFACE",
        5 to "MAX_RETRANSMIT",
        6 to "NO_CHANNEL",
        7 to "TOO_LARGE",
        8 to "NO_RESPONSE",
        9 to "DUTY_CYCLE_LIMIT",
        32 to "BAD_REQUEST",
        33 to "NOT_AUTHORIZED",
        34 to "PKI_FAILED",
        35 to "PKI_UNKNOWN_PUBKEY",
        36 to "ADMIN_BAD_SESSION_KEY",
        37 to "ADMIN_PUBLIC_KEY_UNAUTHORIZED",
        38 to "RATE_LIMIT_EXCEEDED",
        PKI_SEND_FAIL_PUBLIC_KEY to "PKI_SEND_FAIL_PUBLIC_KEY",
    )
}
