/*
 * Binds a device to a pick callback as a no-argument action.
 */
package net.torveto.lauma.ui

import net.torveto.lauma.ble.RadioDevice

private class PickDeviceAction(
    private val onPick: (RadioDevice) -> Unit,
    private val device: RadioDevice,
) : () -> Unit {
    override fun invoke() = onPick(device)
}
