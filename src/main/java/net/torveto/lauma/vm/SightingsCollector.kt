/*
 * Stores each sightings map on the view model, then calls redraw(), countHeard() and
 * extendTrack().
 */
package net.torveto.lauma.vm

import kotlinx.coroutines.flow.FlowCollector

import net.torveto.lauma.domain.Sighting

internal class SightingsCollector(private val vm: MapViewModel) : FlowCollector<Map<Long, Sighting>> {
    override suspend fun emit(value: Map<Long, Sighting>) {
        // Sightings are assigned first, so each follow-up call can read this emission's map.
        vm.sightings = value; vm.redraw(); vm.countHeard(); vm.extendTrack()
    }
}
