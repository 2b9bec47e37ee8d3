package net.torveto.lauma.domain.mesh

/**
 * Node health reported over the mesh in standard `DeviceMetrics` (portnum 67), so a
 * plain Meshtastic node — which has no Lauma `posrep` — still reports a battery.
 */
internal data class MeshTelemetry(
    /** 0..100, or null when unknown or a plugged/charging reading (level > 100). */
    val batteryPercent: Int?,
    /** Battery voltage in volts, or null when not reported. */
    val volts: Float?,
    /** Input power detected (battery level > 100 ⇒ charging). */
    val charging: Boolean,
)
