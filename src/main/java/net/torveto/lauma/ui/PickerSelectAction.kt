/*
 * Selecting a device stores its address, then starts connecting to it in the given scope.
 */
package net.torveto.lauma.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.torveto.lauma.ble.RadioDevice
import net.torveto.lauma.data.SessionStore
import net.torveto.lauma.domain.radio.RadioSession

class PickerSelectAction(
    private val store: SessionStore,
    private val device: RadioDevice,
    private val scope: CoroutineScope,
    private val radio: RadioSession,
) : () -> Unit {
    override fun invoke() {
        store.radioAddress = device.address
        // launch returns at once, so the address stays stored even if connecting later fails.
        scope.launch { radio.connect(device.address) }
    }
}
