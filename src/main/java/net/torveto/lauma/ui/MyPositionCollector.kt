/*
 * Forwards each position the flow emits, including null, to the view model's onMyPosition.
 */
package net.torveto.lauma.ui

import kotlinx.coroutines.flow.FlowCollector
import net.torveto.lauma.domain.LatLon
import net.torveto.lauma.vm.MapViewModel

internal class MyPositionCollector(private val vm: MapViewModel) : FlowCollector<LatLon?> {
    override suspend fun emit(value: LatLon?) {
        vm.onMyPosition(value)
    }
}
