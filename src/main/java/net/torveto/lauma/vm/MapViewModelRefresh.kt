package net.torveto.lauma.vm

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

import net.torveto.lauma.api.LaumaClient
import net.torveto.lauma.domain.Device
import net.torveto.lauma.domain.MeshStatus
import net.torveto.lauma.domain.Message

/** Fetch the three refresh payloads concurrently (devices, mesh, messages).
 * Returns a Triple in declared order. */
internal suspend fun fetchRefreshData(client: LaumaClient): Triple<List<Device>, MeshStatus, List<Message>> =
    coroutineScope {
        // All three start before any await, so the requests run in parallel.
        val devices = async { client.devices() }
        val mesh = async { client.mesh() }
        val messages = async { client.messages(24, 50) }
        // If any fetch fails, coroutineScope cancels the other two and rethrows.
        Triple(devices.await(), mesh.await(), messages.await())
    }
