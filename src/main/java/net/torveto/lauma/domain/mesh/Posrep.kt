package net.torveto.lauma.domain.mesh

/**
 * One POSREP position report. [hasFix] reads bit 0 of [flags].
 */
data class Posrep(
    val lat: Double,
    val lon: Double,
    /** Altitude in metres. */
    val altM: Int,
    /** Battery percent, or null when absent. */
    val batteryPercent: Int?,
    /** Battery voltage in volts, or null when absent. */
    val volts: Double?,
    /** Bit 0 fix present, bit 1 charging, bit 2 moving, bit 3 alert. */
    val flags: Int,
    /** Satellites used in the fix. */
    val sats: Int,
    /** Report sequence number. */
    val seq: Int,
    /** Speed in km/h. */
    val speedKmh: Int,
    val courseDeg: Int,
) {
    /**
     * Each flag is one bit. Example: flags 5 means a fix while moving, with no charging and no
     * alert.
     */
    val hasFix: Boolean get() = flags and FLAG_FIX != 0
    val charging: Boolean get() = flags and FLAG_CHARGING != 0
    val moving: Boolean get() = flags and FLAG_MOVING != 0
    val alert: Boolean get() = flags and FLAG_ALERT != 0
}
