package net.torveto.lauma.vm

import net.torveto.lauma.api.LaumaClient
import net.torveto.lauma.api.Unauthorized
import net.torveto.lauma.domain.PendingConfig
import net.torveto.lauma.domain.nowSeconds

/**
 * Reports the config in [row] as acknowledged by [nodeId] to the cloud. If the report fails,
 * the node is dropped from `ackedToCloud`; an unauthorized reply ends the session.
 */
internal suspend fun MapViewModel.reportAck(client: LaumaClient, nodeId: Long, row: PendingConfig) {
    try {
        // Uses the recorded ack time when present, otherwise the current time in seconds.
        client.ackConfig(nodeId, row.intervalS, row.gpsAlwaysOn, row.debug, row.ackedAt ?: nowSeconds())
    } catch (e: Unauthorized) {
        // Keep this catch before the Exception catch, so an unauthorized reply ends the session
        // instead.
        sessionExpired()
    } catch (e: Exception) {
        ackedToCloud.remove(nodeId)
    }
}
