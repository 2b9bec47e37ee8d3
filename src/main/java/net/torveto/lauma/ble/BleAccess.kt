package net.torveto.lauma.ble

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

/**
 * One place that knows which Bluetooth permissions exist on which Android, so
 * the rest of the app can ask simple questions.
 */
object BleAccess {

    /** What the stack must be granted before it may scan or connect. */
    val required: Array<String> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        // From Android 12, scanning and connecting are separate runtime permissions.
        arrayOf(
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
        )
    } else {
        // Before Android 12, a BLE scan needs fine location instead.
        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    /**
     * True only when every permission for this Android version is granted.
     */
    fun granted(context: Context): Boolean = required.all { permission ->
        ContextCompat.checkSelfPermission(
            context,
            permission,
        ) == PackageManager.PERMISSION_GRANTED
    }

    fun adapter(context: Context): BluetoothAdapter? =
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

    /**
     * False when the device has no Bluetooth adapter.
     */
    fun enabled(context: Context): Boolean = adapter(context)?.isEnabled == true

    /**
     * Resolve a peer by address without scanning for it; null when there is no
     * adapter or the address is not valid.
     */
    fun device(context: Context, address: String): BluetoothDevice? =
        try {
            // getRemoteDevice throws on a malformed address, and that also becomes null.
            adapter(context)?.getRemoteDevice(address)
        } catch (_: Throwable) {
            null
        }
}
