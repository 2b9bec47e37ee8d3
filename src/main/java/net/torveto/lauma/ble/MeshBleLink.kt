package net.torveto.lauma.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.content.Context
import android.os.Build
import android.util.Log
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout
import net.torveto.lauma.domain.mesh.MeshLink

/**
 * A [MeshLink] that runs Meshtastic's BLE characteristic protocol against a
 * radio on the Android stack.
 *
 * The Meshtastic mesh service is `6ba1b218-…`; frames are written to
 * `toRadio` (`f75c…`) and read from `fromRadio` (`2c55…`). The radio posts
 * new frames on `fromNum` (`ed9d…`), a notification whose value is
 * advisory only, so on each notification we drain `fromRadio` with reads
 * until it answers with an empty value.
 */
@SuppressLint("MissingPermission")
class MeshBleLink(
    private val context: Context,
    private val device: BluetoothDevice,
) : MeshLink {

    private val lock = Mutex()

    @Volatile private var gatt: BluetoothGatt? = null

    // One outstanding GATT operation at a time, and exactly one completion
    // each. `lock` serialises the operations; these are written and read
    // from the binder thread and the flow collector, hence volatile.
    @Volatile private var pendingServices: CompletableDeferred<Unit>? = null
    @Volatile private var pendingMtu: CompletableDeferred<Unit>? = null
    @Volatile private var pendingDescriptor: CompletableDeferred<Unit>? = null
    @Volatile private var pendingRead: CompletableDeferred<ByteArray>? = null
    @Volatile private var pendingWrite: CompletableDeferred<Unit>? = null

    // Completed once the link is subscribed and ready for traffic; fails
    // when setup fails or the radio disconnects.
    internal val ready = CompletableDeferred<Unit>()

    @Volatile private var drain: Channel<Unit>? = null

    override suspend fun awaitReady() = ready.await()

    override suspend fun send(frame: ByteArray) {
        // A caller that raced connection setup waits here and then the
        // write goes out, rather than to a link that is not ready yet.
        ready.await()
        val g = gatt ?: throw IOException("not connected")
        val ch = g.characteristic(TO_RADIO)
            ?: throw IOException("radio has no toRadio characteristic")
        lock.withLock {
            val done = CompletableDeferred<Unit>().also { pendingWrite = it }
            // From API 33 the call returns a status code; before that, it returns a boolean.
            val accepted = if (Build.VERSION.SDK_INT >= 33) {
                g.writeCharacteristic(ch, frame, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) ==
                    BluetoothStatusCodes.SUCCESS
            } else {
                @Suppress("DEPRECATION")
                ch.apply {
                    writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                    value = frame
                }.let { g.writeCharacteristic(it) }
            }
            if (!accepted) {
                // Cleared because the stack refused the write and no callback will come for it.
                pendingWrite = null
                throw IOException("toRadio write refused by the stack")
            }
            awaitOp("write", done)
        }
        // The radio signals new frames by notifying; ask for a drain so an
        // immediate reply is seen even if that signal is coalesced with the
        // write echo. A duplicate is harmless: an empty read just ends the
        // drain.
        drain?.trySend(Unit)
    }

    override fun frames(): Flow<ByteArray> = callbackFlow {
        // Conflated, so a burst of notifications leaves at most one pending prompt. Nothing is
        // lost, because each prompt reads until fromRadio answers empty.
        val drain = Channel<Unit>(Channel.CONFLATED)
        this@MeshBleLink.drain = drain
        // Completed once service discovery has finished.
        val services = CompletableDeferred<Unit>().also { pendingServices = it }

        val callback = object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
                when (newState) {
                    BluetoothProfile.STATE_CONNECTED -> g.discoverServices()
                    BluetoothProfile.STATE_DISCONNECTED -> {
                        // A lost link fails every pending operation: the
                        // caller must not wait out its timeout on a link
                        // that is already gone.
                        val lost = IOException("radio disconnected (status $status)")
                        // Completing a deferred that has already finished does nothing, so only
                        // operations still waiting are failed.
                        pendingRead?.completeExceptionally(lost)
                        pendingWrite?.completeExceptionally(lost)
                        pendingDescriptor?.completeExceptionally(lost)
                        pendingMtu?.completeExceptionally(lost)
                        pendingServices?.completeExceptionally(lost)
                        ready.completeExceptionally(lost)
                        close(lost)
                    }
                }
            }

            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
                if (status == BluetoothGatt.GATT_SUCCESS) pendingServices?.complete(Unit)
                else pendingServices?.completeExceptionally(IOException("service discovery failed ($status)"))
            }

            override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
                Log.d(TAG, "negotiated MTU $mtu")
                // This completes whatever the status is. The negotiated value is only logged.
                pendingMtu?.complete(Unit)
            }

            override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
                if (status == BluetoothGatt.GATT_SUCCESS) pendingDescriptor?.complete(Unit)
                else pendingDescriptor?.completeExceptionally(IOException("could not subscribe ($status)"))
            }

            @Suppress("DEPRECATION") // the pre-33 read path; both paths complete the same way
            override fun onCharacteristicRead(g: BluetoothGatt, ch: BluetoothGattCharacteristic, status: Int) {
                // On the pre-33 callback a null value counts as empty, which ends the drain.
                finishRead(ch.value ?: ByteArray(0), status)
            }

            override fun onCharacteristicRead(g: BluetoothGatt, ch: BluetoothGattCharacteristic, value: ByteArray, status: Int) {
                finishRead(value, status)
            }

            private fun finishRead(value: ByteArray, status: Int) {
                if (status == BluetoothGatt.GATT_SUCCESS) pendingRead?.complete(value)
                else pendingRead?.completeExceptionally(IOException("fromRadio read failed ($status)"))
            }

            override fun onCharacteristicWrite(g: BluetoothGatt, ch: BluetoothGattCharacteristic, status: Int) {
                if (status == BluetoothGatt.GATT_SUCCESS) pendingWrite?.complete(Unit)
                else pendingWrite?.completeExceptionally(IOException("toRadio write failed ($status)"))
            }

            @Suppress("DEPRECATION") // pre-33; both paths mean "the radio said something"
            override fun onCharacteristicChanged(g: BluetoothGatt, ch: BluetoothGattCharacteristic) {
                drain.trySend(Unit)
            }

            override fun onCharacteristicChanged(g: BluetoothGatt, ch: BluetoothGattCharacteristic, value: ByteArray) {
                drain.trySend(Unit)
            }
        }

        // pendingServices is already set at this point, so an early onServicesDiscovered has
        // something to complete.
        val g = device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE)
            ?: throw IOException("could not open a GATT connection")
        gatt = g
        launch {
            try {
                // Connecting and discovery get a longer limit, 20 s, than any single operation,
                // which gets 10 s.
                awaitOp("connection", services, CONNECT_TIMEOUT_MS)
                g.getService(SERVICE)
                    ?: throw IOException("not a Meshtastic radio: no mesh service")
                // No other GATT operation can run yet, because send waits on ready and the drain
                // loop starts later. That is why the MTU request and the subscription go out one
                // after the other.
                requestMtu(g)
                subscribe(g, drain)
                // Signalled ready only now the subscription is in place.
                ready.complete(Unit)
                // Anything the radio said before we asked is waiting.
                drain.trySend(Unit)
                for (prompt in drain) {
                    while (true) {
                        // An empty value means fromRadio has nothing left, and it ends this drain.
                        // The loop then waits for the next prompt.
                        val frame = read(g).takeIf { it.isNotEmpty() } ?: break
                        // This may suspend while the collector is slow. The lock is not held here,
                        // so a send can still go out between reads.
                        channel.send(frame)
                    }
                }
            } catch (e: Throwable) {
                // Any failure in setup or in the drain loop fails ready, so callers blocked in
                // send or awaitReady are released. Once ready has already completed, this call has
                // no effect.
                ready.completeExceptionally(e)
                close(e)
            }
        }
        awaitClose {
            // Cleared before the channel closes, so a later send finds no drain to prompt.
            this@MeshBleLink.drain = null
            drain.close()
            gatt = null
            // runCatching keeps a throwing disconnect from skipping close.
            runCatching { g.disconnect() }
            runCatching { g.close() }
        }
    }

    private suspend fun requestMtu(g: BluetoothGatt) {
        val done = CompletableDeferred<Unit>().also { pendingMtu = it }
        // Asks for 512 + 3 = 515 bytes, so that a full 512-byte frame fits in one ATT packet after
        // its 3-byte header. A refusal is only logged, and the link carries on at the current MTU.
        if (!g.requestMtu(MAX_FRAME + ATT_HEADER)) {
            Log.w(TAG, "MTU request refused; carrying on at whatever we have")
            return
        }
        awaitOp("MTU request", done)
    }

    private suspend fun subscribe(g: BluetoothGatt, drain: Channel<Unit>) {
        val ch = g.characteristic(FROM_NUM)
        if (ch == null) {
            // Without the signal we can only read on our own prompt: each
            // send asks for a drain, so replies still surface. Degrade
            // rather than refuse the radio.
            Log.w(TAG, "radio has no fromNum characteristic; reading on our own prompt only")
            return
        }
        // This only turns on local delivery of notifications. The CCCD write below is what asks
        // the radio to notify.
        g.setCharacteristicNotification(ch, true)
        // Without a CCCD the link still becomes ready, and replies surface only through the drain
        // that each send asks for.
        val cccd = ch.getDescriptor(CCCD) ?: return
        lock.withLock {
            val done = CompletableDeferred<Unit>().also { pendingDescriptor = it }
            val accepted = if (Build.VERSION.SDK_INT >= 33) {
                g.writeDescriptor(cccd, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) ==
                    BluetoothStatusCodes.SUCCESS
            } else {
                @Suppress("DEPRECATION")
                run {
                    cccd.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    g.writeDescriptor(cccd)
                }
            }
            if (!accepted) {
                // Cleared because the stack refused the write and no callback will come for it.
                pendingDescriptor = null
                throw IOException("subscription refused by the stack")
            }
            awaitOp("subscription", done)
        }
    }

    /**
     * One read of `fromRadio`. Draining is reading until the answer is
     * empty.
     */
    private suspend fun read(g: BluetoothGatt): ByteArray {
        val ch = g.characteristic(FROM_RADIO)
            ?: throw IOException("radio has no fromRadio characteristic")
        return lock.withLock {
            // pendingRead is set before the request is issued, so the callback always finds it.
            val done = CompletableDeferred<ByteArray>().also { pendingRead = it }
            if (!g.readCharacteristic(ch)) {
                // Cleared because the stack refused the read and no callback will come for it.
                pendingRead = null
                throw IOException("fromRadio read refused by the stack")
            }
            awaitOp("read", done)
        }
    }

    private suspend fun <T> awaitOp(
        what: String,
        done: CompletableDeferred<T>,
        timeoutMs: Long = OP_TIMEOUT_MS,
    ): T {
        try {
            // The timeout becomes an IOException. Rethrown as is, it would look like cancellation
            // to the surrounding coroutine rather than a link failure.
            return withTimeout(timeoutMs) { done.await() }
        } catch (e: TimeoutCancellationException) {
            throw IOException("the radio did not answer the $what")
        }
    }

    /**
     * Returns null when the radio lacks the mesh service as well as when the characteristic is
     * missing.
     */
    private fun BluetoothGatt.characteristic(uuid: UUID): BluetoothGattCharacteristic? =
        getService(SERVICE)?.getCharacteristic(uuid)

    companion object {
        private const val TAG = "LaumaBle"
        private const val CONNECT_TIMEOUT_MS = 20_000L
        private const val OP_TIMEOUT_MS = 10_000L
        private const val MAX_FRAME = 512
        private const val ATT_HEADER = 3

        /** Meshtastic mesh service. */
        val SERVICE: UUID = UUID.fromString("6ba1b218-15a8-461f-9fa8-5dcae273eafd")

        /** toRadio characteristic. */
        val TO_RADIO: UUID = UUID.fromString("f75c76d2-129e-4dad-a1dd-7866124401e7")

        /** fromRadio characteristic. */
        val FROM_RADIO: UUID = UUID.fromString("2c55e69e-4993-11ed-b878-0242ac120002")

        /** fromNum characteristic. */
        val FROM_NUM: UUID = UUID.fromString("ed9da18c-a800-4f66-a670-aa7547e34453")

        /** Client characteristic configuration descriptor. */
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
