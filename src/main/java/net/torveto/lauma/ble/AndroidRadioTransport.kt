/*
 * Adapts the Bluetooth stack to RadioTransport: each method first resolves the address through
 * BleAccess.device, and an unresolvable address yields false or null. needsPairing reads the bond
 * state, prepare hands bonding to ensureBonded, and open wraps the resolved device in MeshBleLink.
 */
package net.torveto.lauma.ble

import android.bluetooth.BluetoothDevice
import android.content.Context
import net.torveto.lauma.domain.mesh.MeshLink
import net.torveto.lauma.domain.radio.RadioTransport

/**
 * The real [RadioTransport]: the Android Bluetooth stack, with links opened
 * through [MeshBleLink].
 */
class AndroidRadioTransport(private val context: Context) : RadioTransport {

    override suspend fun needsPairing(address: String): Boolean {
        val device = BleAccess.device(context, address) ?: return false
        return try {
            device.bondState != BluetoothDevice.BOND_BONDED
        } catch (_: Throwable) {
            // A bond-state read that throws counts as no pairing needed.
            false
        }
    }

    override suspend fun prepare(address: String): Boolean {
        val device = BleAccess.device(context, address) ?: return false
        // May suspend up to 90 seconds while the pairing prompt awaits an answer.
        return ensureBonded(context, device)
    }

    override fun open(address: String): MeshLink? =
        BleAccess.device(context, address)?.let { MeshBleLink(context, it) }
}
