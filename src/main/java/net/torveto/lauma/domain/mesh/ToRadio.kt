package net.torveto.lauma.domain.mesh

/**
 * Builders for the few ToRadio frames we send: ask for config, wrap a mesh
 * packet, hold the link open, disconnect.
 */
object ToRadio {
    /** `want_config_id` (field 3): asks the radio for its config. */
    fun wantConfig(nonce: Long = 69420): ByteArray = wVarint(3, nonce)

    /** `packet` (MeshPacket, field 1) — an outbound packet. */
    fun packet(packet: ByteArray): ByteArray = wBytes(1, packet)

    /** `heartbeat` (field 7): keeps the link alive. */
    fun heartbeat(): ByteArray = wBytes(7, ByteArray(0))

    /** `disconnect` (field 4). */
    fun disconnect(): ByteArray = wBool(4, true)
}
