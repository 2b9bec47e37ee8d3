/*
 * Uses each node-seen emission only as a trigger to redraw messages and never reads the map's
 * contents.
 */
package net.torveto.lauma.vm

import kotlinx.coroutines.flow.FlowCollector

import net.torveto.lauma.domain.mesh.MeshEvent

internal class NodeSeenCollector(private val vm: MapViewModel) : FlowCollector<Map<Long, MeshEvent.NodeSeen>> {
    /**
     * Emissions that arrive before seeding are dropped, not replayed later.
     */
    override suspend fun emit(value: Map<Long, MeshEvent.NodeSeen>) {
        // Only re-evaluate once messages have been seeded.
        if (vm.msgSeeded) vm.redrawMessages()
    }
}
