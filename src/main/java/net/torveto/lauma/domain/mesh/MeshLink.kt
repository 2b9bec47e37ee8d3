package net.torveto.lauma.domain.mesh

import kotlinx.coroutines.flow.Flow

/**
 * 链路层接缝：提供入站帧流、发帧与就绪等待。
 */
interface MeshLink {

    /** 入站帧流。 */
    fun frames(): Flow<ByteArray>

    /** 发送一帧。 */
    suspend fun send(frame: ByteArray)

    /** 等待链路就绪。 */
    suspend fun awaitReady()
}
