package net.torveto.lauma.domain.mesh

/**
 * Domain events decoded from the radio. A plain Kotlin model that exposes no Wire/protobuf types.
 */
sealed interface MeshEvent {

    /** The device has rebooted. */
    object Rebooted : MeshEvent

    /** The end of the config replay: this round's config has been delivered in full. */
    data class ConfigComplete(val id: Long) : MeshEvent

    /** The device's own info. */
    data class MyInfo(
        val nodeNum: Long,
        val pioEnv: String?,
        val nodeDbCount: Int,
    ) : MeshEvent

    /** Device metadata (firmware version). */
    data class Metadata(
        val firmwareVersion: String?,
        val hwModel: Int,
        val role: Int,
    ) : MeshEvent

    /** A neighbouring node (NodeInfo). */
    data class NodeSeen(
        val nodeNum: Long,
        val longName: String?,
        val shortName: String?,
        /** When the device last heard it. */
        val lastHeard: Long?,
        /** Signal-to-noise ratio to this device. */
        val snr: Float?,
        val hopsAway: Int?,
        val batteryPercent: Int?,
        val volts: Float?,
        val charging: Boolean,
    ) : MeshEvent

    /**
     * One LoRa mesh packet.
     * [requestId] is the id of the request this packet answers; 0 = it answers none.
     */
    class Packet(
        val from: Long,
        val to: Long,
        val channel: Int,
        val id: Long,
        val rxTime: Long,
        val rxSnr: Float?,
        val rxRssi: Int?,
        val hopLimit: Int?,
        val hopStart: Int?,
        val portnum: Int,
        val payload: ByteArray,
        val requestId: Long = 0,
    ) : MeshEvent {
        /** The difference of the two when hop_start ≥ hop_limit, else null. */
        val hopsAway: Int?
            get() = if (hopStart != null && hopLimit != null && hopStart >= hopLimit) hopStart - hopLimit else null
    }

    /** This device's LoRa radio config. [raw] holds the raw config bytes. */
    data class LoRa(
        val usePreset: Boolean,
        val modemPreset: Int,
        val bandwidth: Int,
        val spreadFactor: Int,
        val codingRate: Int,
        val region: Int,
        val hopLimit: Int,
        val txPower: Int,
        val channelNum: Int,
        val raw: ByteArray = ByteArray(0),
    ) : MeshEvent

    /** This device's Wi-Fi network config. [raw] holds the raw config bytes. */
    data class Network(
        val wifiEnabled: Boolean,
        val ssid: String,
        val raw: ByteArray = ByteArray(0),
    ) : MeshEvent

    /**
     * One channel slot. The PSK is sensitive. [raw] holds the raw bytes.
     */
    class ChannelSlot(
        val index: Int,
        val role: Int,          // 0 = disabled, 1 = primary
        val name: String,
        val psk: ByteArray,
        val raw: ByteArray,
    ) : MeshEvent {
        /** Whether the slot is disabled. */
        val disabled: Boolean get() = role == CHANNEL_ROLE_DISABLED

        /** Whether this is the primary channel. */
        val primary: Boolean get() = role == CHANNEL_ROLE_PRIMARY

        /** Whether this slot holds [name]+[psk]: the same name and a byte-for-byte equal PSK. */
        fun holds(name: String, psk: ByteArray): Boolean = this.name == name && this.psk.contentEquals(psk)
    }

    /** The field number of an unrecognised variant. */
    data class Unhandled(val field: Int) : MeshEvent
}
