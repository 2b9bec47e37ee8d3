package net.torveto.lauma.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector
import net.torveto.lauma.ble.BleAccess
import net.torveto.lauma.ble.RadioDevice

/** When the scan flow fails, re-reads whether Bluetooth is enabled into [enabled]. */
private suspend fun onEnabledError(
    collector: FlowCollector<List<RadioDevice>>,
    e: Throwable,
    context: Context,
    enabled: MutableState<Boolean>,
) {
    // Neither the error nor the collector is used, so nothing is emitted and the error is not
    // rethrown.
    enabled.value = BleAccess.enabled(context)
}
