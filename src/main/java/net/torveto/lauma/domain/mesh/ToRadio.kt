package net.torveto.lauma.domain.mesh

/**
 * Builders for the few ToRadio frames we send: ask for config, wrap a mesh
 * packet, hold the link open, disconnect.
 */
object ToRadio {
    /** `want_config_id` (field 3): asks the radio for its config. */
    fun wantConfig(nonce: Long = NONCE_CONFIG_ONLY): ByteArray = wVarint(TO_RADIO_WANT_CONFIG_ID, nonce)

    /** `packet` (MeshPacket, field 1) — an outbound packet. */
    fun packet(packet: ByteArray): ByteArray = wBytes(TO_RADIO_PACKET, packet)

    /** `heartbeat` (field 7): keeps the link alive. */
    fun heartbeat(): ByteArray = wBytes(TO_RADIO_HEARTBEAT, ByteArray(0))

    /** `disconnect` (field 4). */
    fun disconnect(): ByteArray = wBool(TO_RADIO_DISCONNECT, true)
}
