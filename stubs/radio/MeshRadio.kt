// Stand-in: a simulated LoRa mesh radio, the far end of the app's Bluetooth link (the board can't be had
// here). It keeps a board's identity, channel slots and LoRa and network config, answers the phone's
// ToRadio frames with FromRadio frames, airs the phone's packets and hears simulated trackers and nodes.
// Boards come from radios.json beside this file or from the caller; src/test/java/stubs/radio/BleRadios
// puts them behind Robolectric's Bluetooth shadows.
package stubs.radio

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64
import kotlin.math.roundToLong
import kotlin.random.Random
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import net.torveto.lauma.data.platformAes
import net.torveto.lauma.domain.mesh.BROADCAST
import net.torveto.lauma.domain.mesh.CHANNEL_SLOTS
import net.torveto.lauma.domain.mesh.CONFIG_FLAG_WANT_ACK
import net.torveto.lauma.domain.mesh.FLAG_FIX
import net.torveto.lauma.domain.mesh.PORT_ADMIN
import net.torveto.lauma.domain.mesh.PORT_LAUMA
import net.torveto.lauma.domain.mesh.PORT_NODEINFO
import net.torveto.lauma.domain.mesh.PORT_POSITION
import net.torveto.lauma.domain.mesh.PORT_ROUTING
import net.torveto.lauma.domain.mesh.PORT_TELEMETRY
import net.torveto.lauma.domain.mesh.PORT_TEXT
import net.torveto.lauma.domain.mesh.ProtobufException
import net.torveto.lauma.domain.mesh.bytes
import net.torveto.lauma.domain.mesh.fixed32
import net.torveto.lauma.domain.mesh.int32
import net.torveto.lauma.domain.mesh.meshNonce
import net.torveto.lauma.domain.mesh.message
import net.torveto.lauma.domain.mesh.parse
import net.torveto.lauma.domain.mesh.replaceFields
import net.torveto.lauma.domain.mesh.uint
import net.torveto.lauma.domain.mesh.uintOrNull
import net.torveto.lauma.domain.mesh.wBool
import net.torveto.lauma.domain.mesh.wBytes
import net.torveto.lauma.domain.mesh.wFixed32
import net.torveto.lauma.domain.mesh.wString
import net.torveto.lauma.domain.mesh.wVarint
import net.torveto.lauma.domain.nodeHex

/** One board as radios.json describes it. [bands]: the regions its hardware can use, empty for any. */
@Serializable
data class RadioSpec(
    val address: String,
    val name: String,
    val short: String,
    val node: Long,
    val firmware: String = "",
    val hwModel: Int = 0,
    val role: Int = 0,
    val pioEnv: String = "",
    val bands: List<Int> = emptyList(),
    val lora: LoraSpec,
    val wifi: String = "",
    val channels: List<SlotSpec>,
    val nodes: List<NodeSpec> = emptyList(),
)

@Serializable
data class LoraSpec(
    val region: Int, val usePreset: Boolean = true, val preset: Int = 0, val bandwidth: Int = 0,
    val spreadFactor: Int = 0, val codingRate: Int = 0, val hopLimit: Int = 3, val txPower: Int = 0,
    val channelNum: Int = 0,
)

/** A channel slot; [psk] in Base64. */
@Serializable
data class SlotSpec(val index: Int, val role: Int, val name: String, val psk: String)

/**
 * A node the board hears, at [lat], [lon] on [slot]; one with an adoption [key] (20 hex digits) is a
 * Lauma tracker.
 */
@Serializable
data class NodeSpec(
    val node: Long, val name: String, val short: String, val battery: Int? = null, val volts: Float? = null,
    val snr: Float = 6.5f, val hops: Int = 0, val slot: Int = 0, val lat: Double? = null, val lon: Double? = null,
    val key: String? = null,
)

@Serializable
private class Boards(val radios: List<RadioSpec>)

/** A packet the phone had the board put on the air. */
class Aired(val slot: Int, val port: Int, val payload: ByteArray)

class MeshRadio(val spec: RadioSpec, private val now: () -> Long = { System.currentTimeMillis() / 1000 }) {
    /** Called when frames wait in fromRadio, and when the board restarts (the link drops). */
    var onFrames: () -> Unit = {}
    var onRestart: () -> Unit = {}

    /** Whether a phone holds a link to the board; the Bluetooth side keeps it. */
    @Volatile var linked = false

    /** A routing error the board answers every send with (9: duty cycle used up); 0 airs them. */
    @Volatile var refuse = 0

    val aired = mutableListOf<Aired>()

    /** The configs trackers opened and took: interval in seconds, by node. */
    val applied = mutableMapOf<Long, Int>()

    /** LoRaConfig and NetworkConfig as the board stores them. */
    private var lora: ByteArray = spec.lora.run {
        wBool(1, usePreset) + wVarint(2, preset) + wVarint(3, bandwidth) + wVarint(4, spreadFactor) +
            wVarint(5, codingRate) + wVarint(7, region) + wVarint(8, hopLimit) + wVarint(10, txPower) +
            wVarint(11, channelNum)
    }
    private var network: ByteArray = wBool(1, spec.wifi.isNotBlank()) + wString(3, spec.wifi) + wString(4, "")

    /** Slot index to role and ChannelSettings. */
    private val slots = Array(CHANNEL_SLOTS) { i ->
        spec.channels.firstOrNull { it.index == i }
            ?.let { it.role to wBytes(2, Base64.getDecoder().decode(it.psk)) + wString(3, it.name) } ?: (0 to ByteArray(0))
    }
    private val outbox = ArrayDeque<ByteArray>()
    private val self = NodeSpec(spec.node, spec.name, spec.short)
    private var beacons = 0

    /** The next FromRadio frame; empty when none waits. */
    @Synchronized fun fromRadio(): ByteArray = outbox.removeFirstOrNull() ?: ByteArray(0)

    /** One ToRadio frame from the phone. */
    @Synchronized fun toRadio(frame: ByteArray) {
        try {
            val f = parse(frame)
            message(f, 1)?.let { send(it) }
            uintOrNull(f, 3)?.let { config(it) }
            // heartbeat (7) and disconnect (4) need no answer
        } catch (_: ProtobufException) {
            // A frame the board can't read is dropped, as a board would.
        }
    }

    /** Power-cycle: what was unread is lost, the link drops, and the board comes back with what it holds. */
    fun restart() {
        synchronized(this) { outbox.clear() }
        onRestart()
    }

    // --- what the board hears ---

    /** A packet from [from] on [slot], heard at that node's SNR and hop distance. */
    fun hear(from: Long, port: Int, payload: ByteArray, slot: Int = 0) {
        val n = spec.nodes.firstOrNull { it.node == from } ?: self
        deliver(packet(from, port, payload, slot, snr = n.snr, hops = n.hops))
    }

    /** A Lauma position report (port 256) as a tracker packs it. */
    fun posrep(
        tracker: Long, lat: Double, lon: Double, altM: Int = 0, battery: Int? = null, volts: Double? = null,
        flags: Int = FLAG_FIX, sats: Int = 7, seq: Int = 0, speedKmh: Int = 0, courseDeg: Int = 0, slot: Int = 0,
    ) {
        val b = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN).put(0x11.toByte())
            .putInt((lat * 1e7).roundToLong().toInt()).putInt((lon * 1e7).roundToLong().toInt()).putShort(altM.toShort())
            .put((battery ?: 0xFF).toByte()).put(((volts ?: 0.0) * 20).roundToLong().toByte()).put(flags.toByte())
            .put(sats.toByte()).put(seq.toByte()).put(speedKmh.toByte()).put((courseDeg / 2).toByte())
        hear(tracker, PORT_LAUMA, b.array(), slot)
    }

    /** A plain node's Position (port 3). */
    fun position(node: Long, lat: Double, lon: Double, altM: Int = 0, slot: Int = 0) = hear(
        node, PORT_POSITION,
        wFixed32(1, (lat * 1e7).roundToLong()) + wFixed32(2, (lon * 1e7).roundToLong()) + wVarint(3, altM) +
            wFixed32(4, now()),
        slot,
    )

    /** A plain node's device metrics (port 67). */
    fun telemetry(node: Long, battery: Int, volts: Float, slot: Int = 0) =
        hear(node, PORT_TELEMETRY, wBytes(2, wVarint(1, battery) + wFixed32(2, volts.toBits().toLong())), slot)

    fun text(node: Long, slot: Int, text: String) = hear(node, PORT_TEXT, text.encodeToByteArray(), slot)

    fun nodeInfo(node: Long, slot: Int = 0) = hear(node, PORT_NODEINFO, user(spec.nodes.first { it.node == node }), slot)

    /** One round of what the nodes with a place send on their own: trackers a position report, plain
     * nodes their user, metrics and position. */
    fun beacon() {
        beacons++
        for (n in spec.nodes) {
            val (lat, lon) = (n.lat ?: continue) to (n.lon ?: continue)
            if (n.key != null) {
                posrep(n.node, lat, lon, battery = n.battery, volts = n.volts?.toDouble(), seq = beacons, slot = n.slot)
                continue
            }
            nodeInfo(n.node, n.slot)
            n.battery?.let { telemetry(n.node, it, n.volts ?: 0f, n.slot) }
            position(n.node, lat, lon, slot = n.slot)
        }
    }

    // --- the phone's frames ---

    private fun config(nonce: Long) {
        val frames = mutableListOf(
            wBytes(3, wVarint(1, spec.node) + wString(13, spec.pioEnv) + wVarint(15, spec.nodes.size + 1)),
            wBytes(13, wString(1, spec.firmware) + wVarint(7, spec.role) + wVarint(9, spec.hwModel)),
        )
        (listOf(self) + spec.nodes).mapTo(frames) { n ->
            val metrics = (n.battery?.let { wVarint(1, it) } ?: ByteArray(0)) +
                (n.volts?.let { wFixed32(2, it.toBits().toLong()) } ?: ByteArray(0))
            wBytes(4, wVarint(1, n.node) + wBytes(2, user(n)) + wFixed32(4, n.snr.toBits().toLong()) +
                wFixed32(5, now()) + wBytes(6, metrics) + wVarint(9, n.hops))
        }
        slots.indices.mapTo(frames) { wBytes(10, channel(it)) }
        frames += wBytes(5, wBytes(6, lora))
        frames += wBytes(5, wBytes(4, network))
        frames += wVarint(7, nonce)
        frames.forEach(::deliver)
    }

    private fun send(p: Map<Int, List<Any>>) {
        val data = message(p, 4) ?: return
        val to = fixed32(p, 2)
        val id = fixed32(p, 6)
        val slot = uint(p, 3).toInt()
        val port = uint(data, 1).toInt()
        val payload = bytes(data, 2) ?: ByteArray(0)
        if (to == spec.node && port == PORT_ADMIN) return admin(parse(payload), id)
        // 6: NO_CHANNEL, for a slot the board doesn't hold
        val error = if (refuse != 0) refuse else if ((slots.getOrNull(slot)?.first ?: 0) == 0) 6 else 0
        if (error != 0) return deliver(packet(spec.node, PORT_ROUTING, wVarint(3, error), requestId = id, to = spec.node))
        aired += Aired(slot, port, payload)
        if (port == PORT_LAUMA) trackersOpen(payload, id, slot)
    }

    private fun admin(a: Map<Int, List<Any>>, id: Long) {
        // get_channel_request carries the index plus one
        uintOrNull(a, 1)?.let { it.toInt() - 1 }?.takeIf { it in slots.indices }
            ?.let { deliver(packet(spec.node, PORT_ADMIN, wBytes(2, channel(it)), requestId = id, to = spec.node)) }
        message(a, 33)?.takeIf { int32(it, 1) in slots.indices }
            ?.let { c -> slots[int32(c, 1)] = uint(c, 3).toInt() to (bytes(c, 2) ?: ByteArray(0)) }
        message(a, 34)?.let { c ->
            bytes(c, 6)?.let { wanted ->
                // A board built for other bands keeps its region.
                val region = uint(parse(wanted), 7).toInt()
                lora = if (spec.bands.isEmpty() || region in spec.bands) wanted
                else wanted.replaceFields(mapOf(7 to wVarint(7, uint(parse(lora), 7))))
            }
            bytes(c, 4)?.let { network = it }
            restart()
        }
    }

    /** A sealed config (Lauma type 8) is opened by the tracker whose adoption key it was sealed with. */
    private fun trackersOpen(payload: ByteArray, id: Long, slot: Int) {
        if (payload.size < 12 || payload[0] != 0x18.toByte()) return
        for (t in spec.nodes) {
            val key = t.key?.chunked(2)?.map { it.toInt(16).toByte() }?.toByteArray() ?: continue
            val body = platformAes.apply(key + "LAUMA1".encodeToByteArray(), meshNonce(id, spec.node), payload.copyOfRange(1, 12))
            if (body.decodeToString(0, 4) != "LCF1") continue
            applied[t.node] = (body[4].toInt() and 0xFF) or ((body[5].toInt() and 0xFF) shl 8)
            if (body[6].toInt() and CONFIG_FLAG_WANT_ACK != 0) hear(t.node, PORT_LAUMA, byteArrayOf(0x13, body[4], body[5]), slot)
        }
    }

    // --- FromRadio encoders ---

    private fun channel(i: Int) = slots[i].let { (role, settings) -> wVarint(1, i) + wBytes(2, settings) + wVarint(3, role) }

    private fun user(n: NodeSpec) = wString(1, nodeHex(n.node)) + wString(2, n.name) + wString(3, n.short)

    private fun packet(
        from: Long, port: Int, payload: ByteArray, slot: Int = 0, requestId: Long = 0, to: Long = BROADCAST,
        snr: Float = 0f, hops: Int = 0,
    ): ByteArray {
        var data = wVarint(1, port) + wBytes(2, payload)
        if (requestId != 0L) data += wFixed32(6, requestId)
        return wBytes(
            2,
            wFixed32(1, from) + wFixed32(2, to) + wVarint(3, slot) + wBytes(4, data) +
                wFixed32(6, Random.nextLong(1, 0xFFFF_FFFFL)) + wFixed32(7, now()) + wFixed32(8, snr.toBits().toLong()) +
                wVarint(9, HOP_START - hops) + wVarint(12, -70 - 8 * hops) + wVarint(15, HOP_START),
        )
    }

    private fun deliver(frame: ByteArray) {
        synchronized(this) { outbox.addLast(frame) }
        onFrames()
    }

    companion object {
        private const val HOP_START = 3

        /** The boards described in [file]. */
        fun load(file: File = File("stubs/radio/radios.json")): List<MeshRadio> =
            Json { ignoreUnknownKeys = true }.decodeFromString<Boards>(file.readText()).radios.map { MeshRadio(it) }
    }
}
