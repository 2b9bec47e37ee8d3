@file:JvmName("MeshMessagesKt")

package net.torveto.lauma.domain.radio

import net.torveto.lauma.domain.Message
import net.torveto.lauma.domain.MessageOrigin
import net.torveto.lauma.domain.mesh.LinkState
import net.torveto.lauma.domain.mesh.newPacketId
import net.torveto.lauma.domain.mesh.textPacket
import net.torveto.lauma.domain.mesh.ToRadio
import net.torveto.lauma.domain.nowSeconds
import net.torveto.lauma.domain.wireText

/**
 * Send a text on [channel] as the [username] session. Reads the current
 * [RadioSession.state]: not ready = [RadioSendError.Reason.NO_RADIO]; no
 * enabled channel named [channel] = [RadioSendError.Reason.NO_CHANNEL];
 * a failed write = [RadioSendError.Reason.WRITE_FAILED]. Wire bytes via
 * [wireText]; packet id from [newPacketId].
 */
public suspend fun RadioSession.sendText(channel: String, username: String, text: String): Message {
    // Any state other than Ready, including a missing radio, is NO_RADIO.
    val ready = state.value as? LinkState.Ready
    val radio = ready?.radio ?: throw RadioSendError(RadioSendError.Reason.NO_RADIO)
    // Names must match exactly; a disabled slot with the same name is skipped.
    val slot = radio.channels.firstOrNull { !it.disabled && it.name == channel }
        ?: throw RadioSendError(RadioSendError.Reason.NO_CHANNEL)
    // The id is created before the write so the returned Message has the id that was sent.
    val id = newPacketId()
    try {
        send(ToRadio.packet(textPacket(wireText(username, text), slot.index, id)))
    } catch (e: Exception) {
        throw RadioSendError(RadioSendError.Reason.WRITE_FAILED, e)
    }
    // The Message keeps the plain text, not the wire text with the username.
    return Message(nowSeconds(), text, channel, sender = radio.name, nodeId = radio.nodeNum,
        senderUser = username, origin = MessageOrigin.RADIO, packetId = id)
}
