/*
 * Lists Bluetooth LE devices. bonded() reads the adapter's bonded devices, leaving out
 * classic-only ones. scan() seeds an address-keyed map with them, emits it, and then runs a
 * low-latency scan filtered to MeshBleLink.SERVICE. Each result replaces that address's entry, and
 * the full list is re-emitted when the entry differs. Cancelling the collector stops the scan, and
 * a scan failure ends the flow with an exception.
 */
package net.torveto.lauma.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.ParcelUuid
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * Paired devices first, then nearby advertisers filtered by the mesh service UUID.
 */
class RadioScanner(private val context: Context) {

    /**
     * Returns an empty list if there is no adapter or reading bonded devices throws; entries carry
     * no RSSI.
     */
    fun bonded(): List<RadioDevice> {
        val adapter = BleAccess.adapter(context) ?: return emptyList()
        return runCatching {
            @Suppress("MissingPermission")
            (adapter.bondedDevices ?: emptySet())
                .filter { it.type != BluetoothDevice.DEVICE_TYPE_CLASSIC } // skip classic-only devices
                .map { RadioDevice(it.address, it.name, null, bonded = true) }
        }.getOrDefault(emptyList())
    }

    /** Continuous scan folded into a snapshot in discovery order. Cancel to stop. */
    fun scan(): Flow<List<RadioDevice>> = callbackFlow {
        val adapter = BleAccess.adapter(context)
            ?: throw IllegalStateException("no Bluetooth adapter")
        val scanner = adapter.bluetoothLeScanner
            ?: throw IllegalStateException("no Bluetooth adapter")
        // Insertion order survives re-puts, so bonded devices stay first and scanned ones keep
        // their first-seen position.
        val found = LinkedHashMap<String, RadioDevice>()

        bonded().forEach { found[it.address] = it }
        // Bonded devices are emitted before any scan result arrives.
        trySend(found.values.toList())

        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                val device = result.device ?: return
                @Suppress("MissingPermission")
                val seen = RadioDevice(
                    address = device.address,
                    name = result.scanRecord?.deviceName ?: device.name,
                    rssi = result.rssi,
                    bonded = device.bondState == BluetoothDevice.BOND_BONDED,
                )
                // A bonded device seen by the scan is overwritten with its RSSI and advertised
                // name.
                val previous = found.put(device.address, seen)
                // Emit only when the entry for this device changed.
                if (previous != seen) trySend(found.values.toList())
            }

            // Batched results go through the single-result path, so the same change check applies.
            override fun onBatchScanResults(results: MutableList<ScanResult>) =
                results.forEach { onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, it) }

            override fun onScanFailed(errorCode: Int) {
                close(IllegalStateException("BLE scan failed ($errorCode)"))
            }
        }

        val filter = ScanFilter.Builder()
            .setServiceUuid(ParcelUuid(MeshBleLink.SERVICE))
            .build()
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()
        scanner.startScan(listOf(filter), settings, callback)

        // Suspends until the collector cancels or onScanFailed closes the flow, then stops the
        // scan and ignores any error from stopping.
        awaitClose { runCatching { scanner.stopScan(callback) } }
    }
}
