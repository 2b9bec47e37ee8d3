@file:JvmName("PendingConfigKt")

package net.torveto.lauma.domain

/** Writes per ask before it gives up. */
const val OFFLINE_MAX_ATTEMPTS = 20

/** Minimum time between two writes of the same ask. */
const val OFFLINE_RESEND_S = 20L

/**
 * Lays pending asks over the devices' configs, keyed by node id, with ages measured from [now].
 */
fun List<Device>.withPending(pending: Map<Long, PendingConfig>, now: Long): List<Device> {
    if (pending.isEmpty()) return this
    // The result keeps the devices' order and count; pending rows whose node id matches no device
    // are ignored.
    return map { device ->
        val row = pending[device.nodeId]
        // A mirrored row on a device without a config falls through to the last branch.
        when {
            row == null -> device
            // An unacked mirrored ask keeps the cloud config and only adds its delivery state.
            row.mirrored && row.ackedAt == null && device.config != null ->
                device.copy(config = device.config.copy(radio = row.asRadioLeg(now)))
            // Otherwise the ask itself stands in for the config.
            else -> device.copy(config = row.asTrackerConfig(now))
        }
    }
}
