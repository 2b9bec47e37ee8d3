package net.torveto.lauma.domain

/**
 * A chat message. [channel] is the conversation key. [sentError] marks text that could
 * not be sent.
 */
data class Message(
    val timestamp: Long,
    val text: String,
    val channel: String?,
    /** Human display name. */
    val sender: String?,
    val nodeId: Long? = null,
    /** Stable key distinguishing two members that share a display name. */
    val senderUser: String? = null,
    /** Where the message came from. */
    val origin: MessageOrigin = MessageOrigin.MESH,
    /** The radio packet id this row was sent or heard as, if any. */
    val packetId: Long? = null,
    val sentError: String? = null,
    /** This text was also heard over this phone's own radio. */
    val heardHere: Boolean = false,
) {
    /** Whether this line was sent by [username]; false when either side is unknown. */
    fun isMine(username: String?): Boolean =
        username != null && senderUser != null && senderUser == username

    /** Stable identity: prefer mesh packet id over fragile timestamp/text composite. */
    val key: String get() = packetId?.let { "p:$it" } ?: "t:$timestamp/$channel/$text"
}

/** The text as it goes out over the mesh: the sender's [username] before the [text]. */
fun wireText(username: String, text: String): String = "$username: $text"

/** Bytes still free for [draft] under [maxBytes], counted on its wire text; negative when over. */
fun bytesLeft(username: String, draft: String, maxBytes: Int): Int =
    maxBytes - wireText(username, draft).encodeToByteArray().size
