/*
 * Stores each emitted contacts map on the view model, then triggers a redraw.
 */
package net.torveto.lauma.vm

import kotlinx.coroutines.flow.FlowCollector

import net.torveto.lauma.domain.Contact

internal class ContactsCollector(private val vm: MapViewModel) : FlowCollector<Map<Long, Contact>> {
    override suspend fun emit(value: Map<Long, Contact>) {
        // Assigned before redraw() so the redraw can read this emission's map.
        vm.heardFrom = value; vm.redraw()
    }
}
