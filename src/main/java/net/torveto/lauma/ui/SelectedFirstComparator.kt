package net.torveto.lauma.ui

import net.torveto.lauma.domain.Device
import net.torveto.lauma.vm.MapState

// Selected device first.
class SelectedFirstComparator<T>(private val state: MapState) : Comparator<T> {
    /**
     * The arguments are swapped so that true sorts first: if a is selected and b is not,
     * compareValues(false, true) is negative, which puts a ahead.
     */
    override fun compare(a: T?, b: T?): Int =
        compareValues((b as Device).nodeId == state.selected, (a as Device).nodeId == state.selected)
}
