package net.torveto.lauma.domain.mesh

/** One secondary slot to write, settled and ready to merge into its `existing` bytes. */
class ChannelWrite(val index: Int, val name: String, val psk: ByteArray, val existing: ByteArray)
