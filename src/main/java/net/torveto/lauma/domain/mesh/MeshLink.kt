package net.torveto.lauma.domain.mesh

import kotlinx.coroutines.flow.Flow

/**
 * The link-layer seam: the incoming frames, sending a frame, and waiting until ready.
 */
interface MeshLink {

    /** Incoming frames. */
    fun frames(): Flow<ByteArray>

    /** Sends one frame. */
    suspend fun send(frame: ByteArray)

    /** Waits until the link is ready. */
    suspend fun awaitReady()
}
