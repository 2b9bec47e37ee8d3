package net.torveto.lauma.domain.mesh

/**
 * 从 radio 解出的领域事件。纯 Kotlin 模型，不暴露 Wire/protobuf。
 */
sealed interface MeshEvent {

    /** 设备已重启。 */
    object Rebooted : MeshEvent

    /** 配置分块回灌收尾，本代配置交付完成。 */
    data class ConfigComplete(val id: Long) : MeshEvent

    /** 设备自身信息。 */
    data class MyInfo(
        val nodeNum: Long,
        val pioEnv: String?,
        val nodeDbCount: Int,
    ) : MeshEvent

    /** 设备元数据（固件版本）。 */
    data class Metadata(
        val firmwareVersion: String?,
        val hwModel: Int,
        val role: Int,
    ) : MeshEvent

    /** 一个邻居节点（NodeInfo）。 */
    data class NodeSeen(
        val nodeNum: Long,
        val longName: String?,
        val shortName: String?,
        /** 设备上次听说它的时刻。 */
        val lastHeard: Long?,
        /** 与本机的信噪比。 */
        val snr: Float?,
        val hopsAway: Int?,
        val batteryPercent: Int?,
        val volts: Float?,
        val charging: Boolean,
    ) : MeshEvent

    /**
     * 一个 LoRa 网络包。
     * [requestId] 为本包所答请求的 id；0 = 无答。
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
        /** hop_start ≥ hop_limit 时为两者之差，否则 null。 */
        val hopsAway: Int?
            get() = if (hopStart != null && hopLimit != null && hopStart >= hopLimit) hopStart - hopLimit else null
    }

    /** 本机 LoRa 射频配置。[raw] 为原始配置字节。 */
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

    /** 本机 WiFi 网络配置。[raw] 为原始配置字节。 */
    data class Network(
        val wifiEnabled: Boolean,
        val ssid: String,
        val raw: ByteArray = ByteArray(0),
    ) : MeshEvent

    /**
     * 一路通道槽。PSK 敏感。[raw] 为原始字节。
     */
    class ChannelSlot(
        val index: Int,
        val role: Int,          // 0 = 禁用，1 = 主通道
        val name: String,
        val psk: ByteArray,
        val raw: ByteArray,
    ) : MeshEvent {
        /** 是否禁用槽。 */
        val disabled: Boolean get() = role == CHANNEL_ROLE_DISABLED

        /** 是否主通道。 */
        val primary: Boolean get() = role == CHANNEL_ROLE_PRIMARY

        /** 本槽是否持与 [name]+[psk] 相同的口令（名称相同且 PSK 逐字节相等）。 */
        fun holds(name: String, psk: ByteArray): Boolean = this.name == name && this.psk.contentEquals(psk)
    }

    /** 未识别的 variant 字段号。 */
    data class Unhandled(val field: Int) : MeshEvent
}
