package net.torveto.lauma.ui

import net.torveto.lauma.ble.RadioDevice
import net.torveto.lauma.domain.radio.RadioSession

/** Connects the session to the picked device. */
private suspend fun connectFirst(setup: RadioSession, device: RadioDevice) {
    // Only the device's address is passed to the session.
    setup.connect(device.address)
}
