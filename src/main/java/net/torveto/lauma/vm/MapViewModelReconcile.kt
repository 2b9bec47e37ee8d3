package net.torveto.lauma.vm

import net.torveto.lauma.api.LaumaClient
import net.torveto.lauma.api.Unauthorized
import net.torveto.lauma.domain.PendingConfig
import net.torveto.lauma.domain.TrackerConfig

/** Converge one outbox row: push the interval and debug settings that differ from the cloud copy.
 * On any failure the coalesce guard for the node is dropped so it can be attempted again;
 * an expired session ends the session instead. */
internal suspend fun MapViewModel.reconcile(cloud: TrackerConfig?, row: PendingConfig, client: LaumaClient, nodeId: Long) {
    try {
        // With no cloud copy, the comparison counts as differing unless the row value is also
        // null.
        if (cloud?.intervalS != row.intervalS) client.setInterval(nodeId, row.intervalS)
        // If setInterval throws, setDebug is not attempted on this pass.
        if (cloud?.debug != row.debug) client.setDebug(nodeId, row.debug)
    } catch (e: Unauthorized) {
        // The coalesce guard is kept here; the session ends instead.
        sessionExpired()
    } catch (e: Exception) {
        // Allow this node to be flushed again.
        flushed.remove(nodeId)
    }
}
