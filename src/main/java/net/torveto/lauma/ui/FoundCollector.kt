/*
 * Each emitted scan list replaces the previous one in the held state.
 */
package net.torveto.lauma.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector
import net.torveto.lauma.ble.RadioDevice

/** Collects BLE scan results into Compose state. */
private class FoundCollector(private val found: MutableState<List<RadioDevice>>) :
    FlowCollector<List<RadioDevice>> {
    /**
     * Nothing is merged, so the latest emission wins.
     */
    override suspend fun emit(value: List<RadioDevice>) {
        found.value = value
    }
}
