package net.torveto.lauma.ble

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

/**
 * Bond with [device] before talking to it.
 *
 * Starts pairing when needed and waits up to [BOND_TIMEOUT_MS] for the stack
 * to report the outcome. Returns whether the device ended up bonded.
 */
suspend fun ensureBonded(context: Context, device: BluetoothDevice): Boolean {
    if (device.bondState == BluetoothDevice.BOND_BONDED) return true

    val outcome = CompletableDeferred<Boolean>()
    val watcher = object : BroadcastReceiver() {
        override fun onReceive(c: Context, intent: Intent) {
            val changed =
                intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE) ?: return
            // The broadcast covers every device, so outcomes for other peers are ignored.
            if (changed.address != device.address) return
            // BOND_BONDING is ignored, and the wait goes on until a final state arrives.
            when (intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1)) {
                BluetoothDevice.BOND_BONDED -> outcome.complete(true)
                BluetoothDevice.BOND_NONE -> outcome.complete(false)
            }
        }
    }

    // Registered before the second check and createBond, so an outcome that arrives early is not
    // missed.
    context.registerReceiver(watcher, IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED))
    return try {
        // The bond may have finished between the first check and registration.
        if (device.bondState == BluetoothDevice.BOND_BONDED) return true
        // Either already in progress or freshly started from here. Both end in
        // BOND_BONDED or BOND_NONE.
        if (device.bondState != BluetoothDevice.BOND_BONDING && !device.createBond()) {
            Log.w(TAG, "the stack refused to pair with ${device.address}")
            return false
        }
        withTimeout(BOND_TIMEOUT_MS) { outcome.await() }
    } catch (_: TimeoutCancellationException) {
        // No bond state outcome arrived in time.
        Log.w(TAG, "pairing with ${device.address} timed out")
        false
    } finally {
        // Runs on every exit, including the early returns, a timeout and cancellation.
        try {
            context.unregisterReceiver(watcher)
        } catch (_: Throwable) {
            // Failing to unregister is ignored.
        }
    }
}

/** Long enough for a person to find the system pairing prompt and answer it. */
private const val BOND_TIMEOUT_MS = 90_000L

private const val TAG = "LaumaBle"
