package net.torveto.lauma.domain.radio

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import net.torveto.lauma.domain.ConfigStore
import net.torveto.lauma.domain.Log
import net.torveto.lauma.domain.nowSeconds
import net.torveto.lauma.domain.mesh.AesCtr
import net.torveto.lauma.domain.mesh.BROADCAST
import net.torveto.lauma.domain.mesh.LinkState
import net.torveto.lauma.domain.mesh.MeshEvent
import net.torveto.lauma.domain.mesh.PORT_LAUMA
import net.torveto.lauma.domain.mesh.PORT_ROUTING
import net.torveto.lauma.domain.mesh.Routing
import net.torveto.lauma.domain.mesh.ToRadio
import net.torveto.lauma.domain.mesh.TrackerKeys
import net.torveto.lauma.domain.mesh.encodeConfig
import net.torveto.lauma.domain.mesh.isLaumaAck
import net.torveto.lauma.domain.mesh.isPosrep
import net.torveto.lauma.domain.mesh.meshNonce
import net.torveto.lauma.domain.mesh.meshPacket
import net.torveto.lauma.domain.mesh.newPacketId
import net.torveto.lauma.domain.mesh.sealConfig

/**
 * The sending half of `ConfigStore`/`ConfigAck`: writes a pending `Config`
 * out when a `PosRep` arrives from a tracker the queue still wants to reach,
 * and records radio refusals and `ConfigAck`s against the queue.
 *
 * A radio `Routing` error is recorded as a failed write, not retried.
 */
class MeshConfig(
    private val session: RadioSession,
    private val queue: ConfigStore,
    private val keys: TrackerKeys,
    private val aes: AesCtr,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default + failSafe),
) {
    fun start() {
        scope.launch {
            session.packets.collect { packet ->
                if (packet.payload.isEmpty()) return@collect
                // Routing reports are handled before the port filter; every other port except 256
                // is dropped before its payload is read.
                when {
                    packet.portnum == PORT_ROUTING -> refused(packet)
                    packet.portnum != PORT_LAUMA -> Unit
                    isPosrep(packet.payload) -> deliver(packet)
                    isLaumaAck(packet.payload) -> confirm(packet.from)
                }
            }
        }
    }

    private suspend fun deliver(packet: MeshEvent.Packet) {
        val now = nowSeconds()
        // `wants` is checked before anything is built.
        val pending = queue.pending.value[packet.from] ?: return
        if (!pending.wants(now)) return

        // Without our own radio or the tracker's key there is nothing to seal
        // the write with, so there is no write.
        val ready = session.state.value as? LinkState.Ready ?: return
        val radio = ready.radio
        val key = keys.adoptionKeys().firstOrNull { it.nodeId == packet.from }?.key() ?: return

        // The same ID seeds the nonce, goes out as the packet ID and is stored by `sent`, so a
        // routing report's request ID can later be matched to this write.
        val packetId = newPacketId()
        val sealed = try {
            sealConfig(
                plain = encodeConfig(pending.intervalS, pending.gpsAlwaysOn, wantAck = true, debug = pending.debug),
                adoptKey = key,
                nonce = meshNonce(packetId, radio.nodeNum),
                aes = aes,
            )
        } catch (e: Throwable) {
            Log.w(TAG, "could not seal a config for ${packet.from}", e)
            return
        }

        try {
            val frame = ToRadio.packet(
                meshPacket(
                    to = BROADCAST,
                    portnum = PORT_LAUMA,
                    payload = sealed,
                    id = packetId,
                    channel = packet.channel,
                ),
            )
            session.send(frame)
        } catch (e: Exception) {
            // A failed write is not a failed delivery: the queue still wants
            // this tracker, and the next PosRep retries it.
            Log.w(TAG, "config write failed", e)
            return
        }
        // The row is updated only after `send` returns, so a seal or send failure leaves the
        // attempt count and last packet ID untouched.
        queue.replace(pending.sent(now, packetId))
        // `pending` is the row from before this send, hence the + 1.
        Log.i(TAG, "config -> ${packet.from} on slot ${packet.channel}, attempt ${pending.attempts + 1}: interval=${pending.intervalS}s")
    }

    /** Record a radio-level refusal against the config we wrote with that ID. */
    private fun refused(packet: MeshEvent.Packet) {
        val error = Routing.error(packet.payload) ?: return
        // A routing report without a request ID can't be matched to a write.
        if (packet.requestId == 0L) return
        // Only a row still waiting for an ack is failed, so a late refusal never overwrites a
        // confirmed write.
        val pending = queue.pending.value.values.firstOrNull {
            it.lastPacketId == packet.requestId && it.ackedAt == null
        } ?: return
        queue.replace(pending.failed("radio refused: ${Routing.name(error)}"))
        Log.w(TAG, "config to ${pending.nodeId} refused by the radio: ${Routing.name(error)}")
    }

    /**
     * A `ConfigAck` is matched by origin alone: the queue holds at most one
     * row per tracker.
     */
    private fun confirm(from: Long) {
        val pending = queue.pending.value[from] ?: return
        // An ack with no write on record is ignored, and a repeated ack leaves the first `ackedAt`
        // unchanged.
        if (pending.lastTryAt == null || pending.ackedAt != null) return
        queue.replace(pending.acked(nowSeconds()))
        Log.i(TAG, "config confirmed by $from")
    }

    private companion object {
        const val TAG = "LaumaConfig"

        /**
         * An exception escaping `collect` ends that collector; this handler only logs it.
         */
        val failSafe = CoroutineExceptionHandler { _, e ->
            Log.w(TAG, "config delivery failed", e)
        }
    }
}
