package net.torveto.lauma.domain.radio

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import net.torveto.lauma.domain.Log
import net.torveto.lauma.domain.Message
import net.torveto.lauma.domain.MessageOrigin
import net.torveto.lauma.domain.MessageStore
import net.torveto.lauma.domain.mesh.PORT_TEXT
import net.torveto.lauma.domain.mesh.decodeMeshText
import net.torveto.lauma.domain.nodeHex
import net.torveto.lauma.domain.nowSeconds

/**
 * Mesh text capture: subscribe to [session] packets and record every
 * TEXT_MESSAGE_APP into [store], and periodically prune old messages.
 *
 * Errors are logged and the collectors survive them.
 *
 * [scope] is injectable; the default is a fail-safe supervisor scope.
 */
public class MeshMessages(
    private val session: RadioSession,
    private val store: MessageStore,
    private val scope: CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.Default + failSafe),
) {
    /** Begin capturing. */
    public fun start() {
        // A payload that does not decode is dropped without a record or a log entry.
        scope.launch {
            session.packets.collect { ev ->
                if (ev.portnum != PORT_TEXT) return@collect
                val text = decodeMeshText(ev.payload) ?: return@collect
                val heardAt = session.clock.timeOf(ev)
                val ch = session.channelName(ev.channel)
                // A packet id of 0 is stored as null, so it counts as having no id.
                val packetId = ev.id
                // The sender name uses the node's long name, then its short name, then the hex
                // node number if the node is unknown.
                store.record(
                    Message(
                        timestamp = heardAt,
                        text = text,
                        channel = ch,
                        sender = session.nodes.value[ev.from]?.let { it.longName ?: it.shortName }
                            ?: nodeHex(ev.from),
                        nodeId = ev.from,
                        senderUser = null,
                        origin = MessageOrigin.MESH,
                        packetId = packetId.takeUnless { it == 0L },
                        heardHere = true, // mesh text = receive path
                    ),
                )
            }
        }
        // The first prune runs as soon as capture starts, then every 6 hours.
        scope.launch {
            while (isActive) {
                // runCatching keeps the loop running when a prune fails.
                runCatching { store.prune(nowSeconds() - KEEP_S) }
                delay(PRUNE_EVERY_MS)     // long-lived app: keep the DB bounded
            }
        }
    }

    /**
     * KEEP_S is 86,400 × 30 = 2,592,000 seconds.
     */
    private companion object {
        /** 30 days. */
        const val KEEP_S = 86_400L * 30
        /** Trim cadence. */
        const val PRUNE_EVERY_MS = 6L * 60 * 60 * 1000
        const val TAG = "LaumaBle"

        /**
         * With the SupervisorJob, a failing coroutine is logged here and does not cancel the other
         * one.
         */
        val failSafe = CoroutineExceptionHandler { _, t ->
            Log.w(TAG, "message recording failed", t)
        }
    }
}
