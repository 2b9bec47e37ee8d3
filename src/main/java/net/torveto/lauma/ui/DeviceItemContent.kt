/*
 * Builds one row of the device list. It looks up the device at the given index and works out, from
 * the map state, its relative position and whether it is selected, followed or listed in
 * configNoKey. It then passes these, together with callbacks into the view model, to DeviceRow.
 */
package net.torveto.lauma.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import net.torveto.lauma.domain.Device
import net.torveto.lauma.vm.MapState
import net.torveto.lauma.vm.MapViewModel

// Content of one row in the device list.
class DeviceItemContent(
    private val items: List<Device>,
    private val state: MapState,
    private val vm: MapViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val device = items[index]
        val relativeTo = state.relativeTo(device)
        val selected = device.nodeId == state.selected
        // Follow is shown only on the selected row, so an active follow leaves every other row
        // unmarked.
        val deviceFollow = state.follow && device.nodeId == state.selected
        val queued = state.configNoKey.contains(device.nodeId)
        DeviceRow(
            device,
            relativeTo,
            selected,
            deviceFollow,
            state.now,
            queued,
            { vm.select(device.nodeId) },
            { vm.follow(device.nodeId) },
            { vm.setInterval(device.nodeId, it) },
            { vm.setDebug(device.nodeId, it) },
        )
    }
}
