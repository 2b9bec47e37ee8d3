@file:JvmName("MeshTelemetryKt")

package net.torveto.lauma.domain.mesh

/**
 * Meshtastic telemetry (portnum `TELEMETRY_APP` = 67):
 *
 * `Telemetry`:            `device_metrics` = **field 2** (message).
 * `DeviceMetrics`:        `battery_level` = **1** (uint32, 0..100, **>100 ⇒ charging**),
 *                         `voltage` = **2** (float, volts).
 */

private const val TEL_DEVICE_METRICS = 2

// DeviceMetrics.
private const val DEV_BATTERY_LEVEL = 1  // uint32 0..100, >100 ⇒ charging
private const val DEV_VOLTAGE = 2        // float, volts

/**
 * Decode a `TelemetryApp` body into its device metrics. Returns null when the payload
 * is empty, carries no `device_metrics`, or has neither battery level nor voltage.
 * Each metric is nullable — absent fields decode null.
 */
internal fun decodeMeshTelemetry(payload: ByteArray): MeshTelemetry? {
    // An empty body returns null without being parsed.
    if (payload.isEmpty()) return null
    val dev = parse(payload).message(TEL_DEVICE_METRICS) ?: return null
    val level = dev.uintOrNull(DEV_BATTERY_LEVEL)?.toInt()
    val volts = dev.float(DEV_VOLTAGE)
    // If device_metrics is present but carries neither field, no reading is produced.
    if (level == null && volts == null) return null
    // Example: a level of 101 gives batteryPercent=null and charging=true. A level of 100 gives
    // 100 and false.
    return MeshTelemetry(
        batteryPercent = level?.takeIf { it <= 100 },
        volts = volts,
        charging = level != null && level > 100,
    )
}
