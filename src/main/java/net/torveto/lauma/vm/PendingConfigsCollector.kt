/*
 * Redraws the view model on every pending-config emission and ignores the emitted map itself.
 */
package net.torveto.lauma.vm

import kotlinx.coroutines.flow.FlowCollector

import net.torveto.lauma.domain.PendingConfig

internal class PendingConfigsCollector(private val vm: MapViewModel) : FlowCollector<Map<Long, PendingConfig>> {
    override suspend fun emit(value: Map<Long, PendingConfig>) { vm.redraw() }
}
