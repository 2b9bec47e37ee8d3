// Stand-in glue: puts MeshRadio boards (stubs/radio) behind Robolectric's Bluetooth shadows, so the app's
// own ble/ code finds them by scanning, pairs, opens GATT and talks to them. Here, on the test class path,
// because Robolectric is there only. Tests and the start call BleRadios.install, with PairingRadios among
// the shadows when a radio is to be paired.
package stubs.radio

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PERMISSION_READ
import android.bluetooth.BluetoothGattCharacteristic.PERMISSION_WRITE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.Intent
import android.os.Looper
import net.torveto.lauma.ble.MeshBleLink
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowBluetoothDevice

object BleRadios {
    private val boards = mutableMapOf<String, MeshRadio>()

    /** Switch Bluetooth on and put [radios] in range, advertising the mesh service; [paired] ones bonded. */
    fun install(context: Context, radios: List<MeshRadio>, paired: Boolean = true) {
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setEnabled(true)
        for (radio in radios) {
            boards[radio.spec.address] = radio
            val device = adapter.getRemoteDevice(radio.spec.address)
            shadowOf(device).apply {
                setName(radio.spec.name)
                setType(BluetoothDevice.DEVICE_TYPE_LE)
                setGattConnectionInterceptor { link(it, radio) }
            }
            if (paired) bond(device, announce = false)
            shadowOf(adapter.bluetoothLeScanner)
                .addScanResult(ScanResult(device, ScanRecord.parseFromBytes(advert(radio.spec.name)), -61, 0))
        }
    }

    /** Flags, the mesh service's 128-bit UUID and the complete local name. */
    private fun advert(name: String): ByteArray {
        val uuid = MeshBleLink.SERVICE
        val le = ByteArray(16) { i ->
            val half = if (i < 8) uuid.leastSignificantBits else uuid.mostSignificantBits
            (half shr (8 * (i % 8))).toByte()
        }
        val n = name.encodeToByteArray()
        return byteArrayOf(2, 0x01, 0x06, 17, 0x07) + le + byteArrayOf((n.size + 1).toByte(), 0x09) + n
    }

    internal fun bond(device: BluetoothDevice, announce: Boolean): Boolean {
        if (device.address !in boards) return false
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)
        val adapter = (RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setBondedDevices(adapter.bondedDevices.orEmpty() + device)
        if (announce) {
            RuntimeEnvironment.getApplication().sendBroadcast(
                Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                    .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING)
                    .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED),
            )
            // On the main thread nothing else would hand the broadcast over while the caller waits.
            if (Looper.myLooper() == Looper.getMainLooper()) shadowOf(Looper.getMainLooper()).idle()
        }
        return true
    }

    /** A GATT connection reaches [radio]: its service, the link's traffic, and its restarts. */
    private fun link(gatt: BluetoothGatt, radio: MeshRadio) {
        val shadow = shadowOf(gatt)
        val app = shadow.gattCallback
        val service = BluetoothGattService(MeshBleLink.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val toRadio = BluetoothGattCharacteristic(MeshBleLink.TO_RADIO, PROPERTY_WRITE or PROPERTY_READ, PERMISSION_WRITE or PERMISSION_READ)
        val fromRadio = object : BluetoothGattCharacteristic(MeshBleLink.FROM_RADIO, PROPERTY_READ, PERMISSION_READ) {
            // Each read takes the next frame.
            override fun getValue(): ByteArray = radio.fromRadio()
        }
        val fromNum = BluetoothGattCharacteristic(MeshBleLink.FROM_NUM, PROPERTY_READ or PROPERTY_NOTIFY, PERMISSION_READ)
        fromNum.addDescriptor(BluetoothGattDescriptor(MeshBleLink.CCCD, PERMISSION_READ or PERMISSION_WRITE))
        listOf(toRadio, fromRadio, fromNum).forEach(service::addCharacteristic)
        shadow.addDiscoverableService(service)
        shadow.allowCharacteristicNotification(fromNum)
        shadow.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, state: Int) {
                radio.linked = state == BluetoothProfile.STATE_CONNECTED
                app.onConnectionStateChange(g, status, state)
            }
            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = app.onServicesDiscovered(g, status)
            override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) = app.onMtuChanged(g, mtu, status)
            override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) =
                app.onDescriptorWrite(g, d, status)
            override fun onCharacteristicRead(g: BluetoothGatt, ch: BluetoothGattCharacteristic, value: ByteArray, status: Int) =
                app.onCharacteristicRead(g, ch, value, status)
            override fun onCharacteristicChanged(g: BluetoothGatt, ch: BluetoothGattCharacteristic, value: ByteArray) =
                app.onCharacteristicChanged(g, ch, value)
            override fun onCharacteristicWrite(g: BluetoothGatt, ch: BluetoothGattCharacteristic, status: Int) {
                // The write is acknowledged first, then the board acts on it (and may restart).
                app.onCharacteristicWrite(g, ch, status)
                if (ch.uuid == MeshBleLink.TO_RADIO) radio.toRadio(ch.value)
            }
        })
        var count = 0
        radio.onFrames = {
            if (shadow.isConnected) shadow.gattCallback.onCharacteristicChanged(gatt, fromNum, byteArrayOf((++count).toByte(), 0, 0, 0))
        }
        radio.onRestart = { shadow.notifyDisconnection(radio.spec.address) }
        shadow.notifyConnection(radio.spec.address)
    }
}

/** Pairing with an installed radio: the stack bonds at once and announces it, as after a confirmed prompt. */
@Implements(BluetoothDevice::class)
class PairingRadios : ShadowBluetoothDevice() {
    @RealObject private lateinit var device: BluetoothDevice

    @Implementation
    override fun createBond(): Boolean = BleRadios.bond(device, announce = true)
}
