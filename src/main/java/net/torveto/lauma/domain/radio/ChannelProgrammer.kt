package net.torveto.lauma.domain.radio

import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.onSubscription
import kotlin.random.Random
import net.torveto.lauma.domain.Log
import net.torveto.lauma.domain.mesh.Admin
import net.torveto.lauma.domain.mesh.CHANNEL_ROLE_SECONDARY
import net.torveto.lauma.domain.mesh.ChannelKey
import net.torveto.lauma.domain.mesh.LinkState
import net.torveto.lauma.domain.mesh.MeshEvent
import net.torveto.lauma.domain.mesh.PORT_ADMIN
import net.torveto.lauma.domain.mesh.ToRadio
import net.torveto.lauma.domain.mesh.meshPacket
import net.torveto.lauma.domain.mesh.planChannels

private const val TAG = "LaumaBle"

/** How long to wait for a slot read-back. */
private const val REPLY_MS = 5_000L

/**
 * Programs the plan, then reads each slot back.
 *
 * Only a read-back that returns the same name and PSK counts as confirmed.
 */
suspend fun RadioSession.programChannels(wanted: List<ChannelKey>): ProgramResult {
    // Throws IllegalStateException unless the link is Ready, before anything is sent.
    val radio = (state.value as? LinkState.Ready)?.radio
        ?: error("no radio connected")
    val plan = planChannels(radio, wanted)

    val written = mutableListOf<String>()
    val failed = mutableListOf<String>()
    val confirmed = mutableListOf<MeshEvent.ChannelSlot>()

    for (w in plan.writes) {
        admin(radio.nodeNum, Admin.setChannel(w.index, CHANNEL_ROLE_SECONDARY, w.name, w.psk, w.existing))

        // Each write is read back before the next one goes out. A timeout (null) or a mismatched
        // reply marks only this channel failed, and the loop carries on. At 5 s per unanswered
        // read-back, three silent slots add 15 s.
        val slot = readSlot(radio.nodeNum, w.index)
        if (slot != null && slot.holds(w.name, w.psk)) {
            written += w.name
            confirmed += slot
        } else {
            Log.w(TAG, "channel ${w.name} did not confirm in slot ${w.index}")
            failed += w.name
        }
    }

    // Only slots whose read-back matched are recorded, and nothing is recorded when none matched.
    if (confirmed.isNotEmpty()) noteChannels(confirmed)

    return ProgramResult(
        written,
        plan.alreadyOn,
        failed,
        plan.noRoom,
        plan.unreadable,
        plan.tooLong,
    )
}

// Sends an admin payload (port 6) to the given node.
suspend fun RadioSession.admin(
    nodeNum: Long,
    payload: ByteArray,
    wantResponse: Boolean = false,
) = send(
    ToRadio.packet(
        meshPacket(
            to = nodeNum,
            portnum = PORT_ADMIN,
            payload = payload,
            id = Random.nextLong(1, 0xFFFF_FFFFL),
            wantResponse = wantResponse,
        ),
    ),
)

/**
 * Opened before the request goes out, so the reply cannot slip past.
 *
 * The slot index is part of the match, so only the reply for this slot is taken.
 */
private suspend fun RadioSession.readSlot(nodeNum: Long, index: Int): MeshEvent.ChannelSlot? =
    withTimeoutOrNull(REPLY_MS) {
        // Payloads that don't parse as a channel response are dropped rather than ending the wait.
        packets
            .onSubscription { admin(nodeNum, Admin.getChannel(index), wantResponse = true) }
            .filter { it.portnum == PORT_ADMIN }
            .mapNotNull { Admin.channelResponse(it.payload) }
            .first { it.index == index }
    }
