/*
 * Connects the session by the device's address, just as connectFirst does.
 */
package net.torveto.lauma.ui

import net.torveto.lauma.ble.RadioDevice
import net.torveto.lauma.domain.radio.RadioSession

private suspend fun connectSecond(setup: RadioSession, device: RadioDevice) {
    setup.connect(device.address)
}
