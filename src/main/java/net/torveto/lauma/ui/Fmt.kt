package net.torveto.lauma.ui

import android.content.res.Resources
import net.torveto.lauma.R
import net.torveto.lauma.domain.INTERVAL_PRESETS
import net.torveto.lauma.domain.Relative
import kotlin.math.roundToInt

/// Display formatters for ages, sizes, distances and device readings.
class Fmt(private val res: Resources) {
    /// Age in seconds as `s`, `min`, `h` or days.
    fun age(seconds: Long?): String {
        if (seconds == null) return res.getString(R.string.unit_none)
        // Negative ages show as "0 s".
        val s = seconds.coerceAtLeast(0)
        return when {
            s < 60 -> "$s s"
            // Rounds before the hour cutoff, so 3 599 s reads "60 min", not "1.0 h".
            s < 3_600 -> "${(s / 60.0).roundToInt()} min"
            // format() uses the JVM default locale's decimal mark, not the locale of `res`.
            s < 86_400 -> "%.1f h".format(s / 3_600.0)
            else -> "${(s / 86_400.0).roundToInt()} ${res.getString(R.string.unit_day)}"
        }
    }

    /// "Age ago" for labels like `last contact`; the "none" unit when no time is reported.
    fun ago(seconds: Long?): String =
        if (seconds == null) res.getString(R.string.unit_none)
        else res.getString(R.string.unit_ago, age(seconds))

    /// Byte count as kB, MB or GB (decimal units).
    fun bytes(count: Long): String = when {
        // 999 999 bytes reads "1000 kB", and under 500 bytes reads "0 kB".
        count < 1_000_000 -> "${(count / 1_000.0).roundToInt()} kB"
        count < 1_000_000_000 -> "${(count / 1e6).roundToInt()} MB"
        else -> "%.1f GB".format(count / 1e9)
    }

    /// Metres → whole metres under 1 km, two decimals of km under 10 km, else one decimal.
    fun distance(metres: Double?): String {
        if (metres == null) return res.getString(R.string.unit_none)
        return when {
            // 999.6 m rounds to "1000 m", just under the switch to km.
            metres < 1_000 -> "${metres.roundToInt()} m"
            metres < 10_000 -> "%.2f km".format(metres / 1_000.0)
            else -> "%.1f km".format(metres / 1_000.0)
        }
    }

    /// Distance text for a relative position; empty when there is none.
    fun relative(rel: Relative?): String = if (rel == null) "" else distance(rel.distanceM)

    /// Preset label: whole seconds under a minute, else whole minutes.
    fun interval(seconds: Int): String = when {
        seconds in INTERVAL_PRESETS && seconds < 60 -> "$seconds s"
        seconds < 60 -> "$seconds s"
        else -> "${seconds / 60} min"
    }

    /**
     * Null when the hop count is unknown, so the caller can leave the line out.
     */
    fun hops(n: Int?): String? = n?.let { res.getString(R.string.unit_hops, it) }

    fun loss(pct: Double?): String? =
        pct?.let { res.getString(R.string.dev_loss, if (it % 1.0 == 0.0) it.toInt().toString() else it.toString()) }

    fun battery(pct: Int?, volts: Double?): String? =
        pct?.let { "$it %" } ?: volts?.let { "%.2f V".format(it) }

    /// Speed in km/h; null/near-zero reads as "not moving" → no line.
    fun speed(kmh: Double?): String? = kmh?.takeIf { it >= 1.0 }?.let { "${it.roundToInt()} km/h" }
}
