/*
 * Wraps another comparator so that devices it ranks equal are then ordered by distance, nearest
 * first.
 */
package net.torveto.lauma.ui

import net.torveto.lauma.domain.Device
import net.torveto.lauma.vm.MapState

class DistanceTieBreaker<T>(
    private val comparator: Comparator<T>,
    private val state: MapState,
) : Comparator<T> {
    override fun compare(a: T?, b: T?): Int {
        val primary = comparator.compare(a, b)
        return if (primary == 0) {
            // A device with no relative position counts as Double.MAX_VALUE, so it sorts after
            // every device that has a distance.
            compareValues(
                state.relativeTo(a as Device)?.distanceM ?: Double.MAX_VALUE,
                state.relativeTo(b as Device)?.distanceM ?: Double.MAX_VALUE,
            )
        } else primary
    }
}
