package net.torveto.lauma.domain.mesh

import net.torveto.lauma.domain.nodeHex

/**
 * The connected radio as its configuration told it: its own node, name, firmware and build,
 * LoRa and network config, and its channel slots in index order. Null where the radio sent
 * nothing.
 */
data class Radio(
    val nodeNum: Long,
    val name: String?,
    val firmwareVersion: String?,
    val pioEnv: String?,
    val lora: MeshEvent.LoRa?,
    val network: MeshEvent.Network?,
    val channels: List<MeshEvent.ChannelSlot>,
) {
    /** The node number as "!" and eight hex digits. */
    val hex: String get() = nodeHex(nodeNum)
}
