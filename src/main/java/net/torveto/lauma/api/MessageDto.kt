/*
 * Describes one message as a serializable record: a timestamp and text, plus optional node,
 * packet, sender and send-result fields.
 */
package net.torveto.lauma.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding needs only ts and text; any other absent key leaves its field null, and SerialName
 * binds the snake_case keys.
 */
@Serializable
data class MessageDto(
    val ts: Long,
    val text: String,
    val channel: String? = null,
    @SerialName("node_id") val nodeId: Long? = null,
    @SerialName("packet_id") val packetId: Long? = null,
    val snr: Double? = null,
    val hops: Int? = null,
    val sender: String? = null,
    @SerialName("sender_user") val senderUser: String? = null,
    val origin: String? = null,
    @SerialName("sent_via") val sentVia: String? = null,
    @SerialName("sent_error") val sentError: String? = null,
)
