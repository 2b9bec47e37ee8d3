package net.torveto.lauma.domain.diag

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.torveto.lauma.domain.BuildVersion

/**
 * A crash record, serialized as JSON. Property names are the wire names unless a
 * [SerialName] says otherwise.
 */
@Serializable
data class CrashReport(
    /** Client-generated report id. */
    val id: String,
    /** Capture timestamp. */
    val ts: Long,
    /** Platform the crash was captured on. */
    val platform: String,
    /** App version. */
    val version: String = BuildVersion.NAME,
    /** App build number. */
    val build: Int = BuildVersion.CODE,
    /** OS description. */
    val os: String,
    /** Device description. */
    val device: String,
    /** One of [Kind]. */
    val kind: String,
    /** Exception class or signal name. */
    val name: String,
    /** The exception reason / message. */
    val message: String,
    /** Stack frames. */
    val stack: List<String>,
    /** Binary image identifier, when present. */
    @SerialName("binary_image") val binaryImage: String? = null,
    /** Log lines from before the crash. */
    val log: List<String> = emptyList(),
    /** Whether the app was in the foreground at capture. */
    val foreground: Boolean? = null,
    /** Process uptime at capture, in seconds. */
    @SerialName("uptime_s") val uptimeSeconds: Long? = null,
    /** Memory snapshot in MB. */
    @SerialName("memory_mb") val memoryMb: Int? = null,
) {
    companion object {
        /** Per-field cap (characters) so a runaway trace cannot bloat the report. */
        const val MAX_FIELD = 2_000

        /** Per-stack cap. */
        const val MAX_FRAMES = 64

        /** Per-log cap. */
        const val MAX_LOG = 120

        // Secret scrubbing applied to free text before it leaves the device.
        private val SECRETS: List<Pair<Regex, String>> = listOf(
            // key=value / key: value for sensitive names — preserve the key, mask the value.
            Regex("""(?i)\b(pass(word|phrase)?|psk|key|secret|token|pin|credential)\b\s*[:=]\s*\S+""") to "$1=<redacted>",
            Regex("(?i)\\bBearer\\s+[A-Za-z0-9._~+/=-]{8,}") to "Bearer <redacted>",
            // base64 blobs (e.g. WireGuard keys) — long unpunctuated runs.
            Regex("""\b[A-Za-z0-9+/]{32,}={0,2}\b""") to "<redacted>",
            // Long hex runs of 16+ byte pairs, optionally separated by ':' or '-'.
            Regex("\\b(?:[0-9a-fA-F]{2}[:-]?){16,}\\b") to "<redacted>",
        )

        /**
         * Scrubs [text] of likely secrets, then caps it at [MAX_FIELD] characters.
         * A null [text] yields an empty string.
         */
        fun redact(text: String?): String {
            // Null maps to ""; an empty string passes through unchanged.
            if (text == null) return ""
            var out: String = text
            // Patterns run in list order, each on the previous one's output. The key=value rule
            // runs first, so "token: abc" becomes "token=<redacted>": the key is kept and ':' is
            // normalized to '='.
            for ((pattern, replacement) in SECRETS) out = pattern.replace(out, replacement)
            // Scrubbing happens before the cap, so a secret straddling the cut is still matched
            // whole. Over-long text keeps 2,000 characters plus "…", so 2,500 characters in gives
            // 2,001 out.
            return if (out.length <= MAX_FIELD) out else out.take(MAX_FIELD) + "…"
        }

        /**
         * Keeps only the [limit] most recent of [lines] and secret-redacts each of them.
         */
        fun redact(lines: List<String>, limit: Int): List<String> = lines.takeLast(limit).map { redact(it) }
    }

    /** The `kind` wire values. */
    object Kind {
        /**
         * These strings go verbatim into the JSON `kind` field, so renaming one changes the wire
         * value.
         */
        const val JVM = "jvm"
        const val KOTLIN = "kotlin"
        const val NSEXCEPTION = "nsexception"
        const val SIGNAL = "signal"
    }
}
