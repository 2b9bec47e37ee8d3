/*
 * Translates between protobuf bytes and mesh types: decodeFromRadio parses one frame into a map
 * from field number to values, picks one known field and hands its sub-message to a decoder that
 * builds a MeshEvent. meshPacket goes the other way, assembling MeshPacket bytes with the
 * w-prefixed writers. The constants hold field numbers, port numbers and enum codes used on both
 * paths. Decoders read values through typed accessors over the parsed map, using the OrNull
 * variants where an absent field must stay distinguishable from zero. The region and preset tables
 * turn numeric codes into names for describe().
 */
package net.torveto.lauma.domain.mesh

// --- ToRadio ---
internal const val TO_RADIO_PACKET = 1
internal const val TO_RADIO_WANT_CONFIG_ID = 3
internal const val TO_RADIO_DISCONNECT = 4
internal const val TO_RADIO_HEARTBEAT = 7

// --- FromRadio ---
private const val FROM_RADIO_PACKET = 2
private const val FROM_RADIO_MY_INFO = 3
private const val FROM_RADIO_NODE_INFO = 4
private const val FROM_RADIO_CONFIG = 5
private const val FROM_RADIO_CONFIG_COMPLETE_ID = 7
private const val FROM_RADIO_REBOOTED = 8
private const val FROM_RADIO_CHANNEL = 10
private const val FROM_RADIO_METADATA = 13

const val NONCE_CONFIG_ONLY = 69420L

/** A battery_level at or above this means external power rather than a percentage. */
const val BATTERY_PLUGGED_IN = 101

// --- Port numbers ---
const val PORT_TEXT = 1
const val PORT_POSITION = 3
const val PORT_NODEINFO = 4
const val PORT_ROUTING = 5
const val PORT_ADMIN = 6
const val PORT_TELEMETRY = 67
const val PORT_LAUMA = 256

/**
 * All 32 address bits set, held as a Long so the value stays positive when passed as the
 * destination to meshPacket.
 */
const val BROADCAST = 0xFFFFFFFFL
const val CHANNEL_SLOTS = 8

// --- Config (oneof field numbers) ---
internal const val CONFIG_NETWORK = 4
internal const val CONFIG_LORA = 6

// --- Channel roles ---
const val CHANNEL_ROLE_DISABLED = 0
const val CHANNEL_ROLE_PRIMARY = 1
const val CHANNEL_ROLE_SECONDARY = 2
const val CHANNEL_NAME_MAX = 11

// --- AdminMessage ---
internal const val ADMIN_GET_CHANNEL_REQUEST = 1
internal const val ADMIN_GET_CHANNEL_RESPONSE = 2
internal const val ADMIN_SET_CHANNEL = 33
internal const val ADMIN_SET_CONFIG = 34
internal const val ADMIN_BEGIN_EDIT = 64
internal const val ADMIN_COMMIT_EDIT = 65

// --- MeshPacket ---
private const val PACKET_FROM = 1
private const val PACKET_TO = 2
private const val PACKET_CHANNEL = 3
private const val PACKET_DECODED = 4
private const val PACKET_ID = 6
private const val PACKET_WANT_ACK = 10

// --- Data ---
private const val DATA_PORTNUM = 1
private const val DATA_PAYLOAD = 2
private const val DATA_WANT_RESPONSE = 3
private const val DATA_REQUEST_ID = 6

// --- Channel / ChannelSettings ---
internal const val SETTINGS_PSK = 2
internal const val SETTINGS_NAME = 3
internal const val SETTINGS_ID = 4

// --- NetworkConfig ---
internal const val NETWORK_WIFI_ENABLED = 1
internal const val NETWORK_WIFI_SSID = 3
internal const val NETWORK_WIFI_PSK = 4

// --- LoRaConfig ---
internal const val LORA_USE_PRESET = 1
internal const val LORA_BANDWIDTH = 3
internal const val LORA_SPREAD_FACTOR = 4
internal const val LORA_CODING_RATE = 5
internal const val LORA_REGION = 7
internal const val LORA_CHANNEL_NUM = 11

/** LoRa region codes to their names. */
val REGIONS: Map<Int, String> = mapOf(
    0 to "UNSET",
    1 to "US",
    2 to "EU_433",
    3 to "EU_868",
    4 to "CN",
    5 to "JP",
    6 to "ANZ",
    7 to "KR",
    8 to "TW",
    9 to "RU",
    10 to "IN",
    11 to "NZ_865",
    12 to "TH",
    13 to "LORA_24",
    14 to "UA_433",
    15 to "UA_868",
)

/** Modem preset codes to their names. */
val MODEM_PRESETS: Map<Int, String> = mapOf(
    0 to "LONG_FAST",
    1 to "LONG_SLOW",
    2 to "VERY_LONG_SLOW",
    3 to "MEDIUM_SLOW",
    4 to "MEDIUM_FAST",
    5 to "SHORT_SLOW",
    6 to "SHORT_FAST",
    7 to "LONG_MODERATE",
    8 to "SHORT_TURBO",
    9 to "LONG_TURBO",
    10 to "LITE_FAST",
    11 to "LITE_SLOW",
    12 to "NARROW_FAST",
    13 to "NARROW_SLOW",
)

// --- decode ---

/**
 * Decode one FromRadio frame. Returns null for an empty frame or a missing sub-message;
 * variants not decoded here become [MeshEvent.Unhandled].
 */
fun decodeFromRadio(frame: ByteArray): MeshEvent? {
    // An empty frame returns null before parse runs.
    if (frame.isEmpty()) return null
    val f = parse(frame)
    // Branches are tried in order, so a frame carrying several known fields is decoded by the
    // first match; for example, a packet field wins over node info.
    return when {
        // The elvis return exits decodeFromRadio itself, so a present packet field without a
        // readable sub-message yields null instead of falling through to later branches.
        has(f, FROM_RADIO_PACKET) -> decodePacket(message(f, FROM_RADIO_PACKET) ?: return null)
        has(f, FROM_RADIO_MY_INFO) -> {
            val m = message(f, FROM_RADIO_MY_INFO) ?: return null
            MeshEvent.MyInfo(
                nodeNum = uint(m, 1),
                pioEnv = string(m, 13),
                nodeDbCount = uint(m, 15).toInt(),
            )
        }
        has(f, FROM_RADIO_METADATA) -> {
            val m = message(f, FROM_RADIO_METADATA) ?: return null
            MeshEvent.Metadata(
                firmwareVersion = string(m, 1),
                hwModel = uint(m, 9).toInt(),
                role = uint(m, 7).toInt(),
            )
        }
        has(f, FROM_RADIO_NODE_INFO) -> decodeNodeInfo(message(f, FROM_RADIO_NODE_INFO) ?: return null)
        has(f, FROM_RADIO_CHANNEL) -> decodeChannel(message(f, FROM_RADIO_CHANNEL) ?: return null)
        has(f, FROM_RADIO_CONFIG) -> {
            // Unlike the other sub-message branches, a missing config sub-message yields
            // Unhandled(5) instead of null.
            val c = message(f, FROM_RADIO_CONFIG)
            // LoRa config first, then network config; any other config is reported as unhandled.
            c?.let { config ->
                bytes(config, CONFIG_LORA)?.let { decodeLoRa(parse(it), it) }
                    ?: bytes(config, CONFIG_NETWORK)?.let { decodeNetwork(parse(it), it) }
            } ?: MeshEvent.Unhandled(FROM_RADIO_CONFIG)
        }
        // The completion event carries the varint value of field 7 itself, read from the outer
        // frame rather than from a sub-message.
        has(f, FROM_RADIO_CONFIG_COMPLETE_ID) -> MeshEvent.ConfigComplete(uint(f, FROM_RADIO_CONFIG_COMPLETE_ID))
        has(f, FROM_RADIO_REBOOTED) -> MeshEvent.Rebooted
        // Anything else is reported by its first field number.
        else -> MeshEvent.Unhandled(f.keys.firstOrNull() ?: 0)
    }
}

/**
 * A MeshPacket nested in FromRadio. Only packets carrying a `decoded` Data payload are
 * returned; others yield null.
 */
private fun decodePacket(p: Map<Int, List<Any>>): MeshEvent? {
    // Without the decoded Data sub-message no event is built, even when the outer packet fields
    // are present.
    val data = message(p, PACKET_DECODED) ?: return null
    // From, to and id are read as fixed32 and channel as a varint. The hop and RSSI fields use the
    // OrNull readers, so an absent field stays null instead of becoming 0. A missing payload
    // becomes an empty array.
    return MeshEvent.Packet(
        from = fixed32(p, PACKET_FROM),
        to = fixed32(p, PACKET_TO),
        channel = uint(p, PACKET_CHANNEL).toInt(),
        id = fixed32(p, PACKET_ID),
        rxTime = fixed32(p, 7),
        rxSnr = float(p, 8),
        hopStart = uintOrNull(p, 15)?.toInt(),
        hopLimit = uintOrNull(p, 9)?.toInt(),
        rxRssi = uintOrNull(p, 12)?.toInt(),
        portnum = uint(data, DATA_PORTNUM).toInt(),
        payload = bytes(data, DATA_PAYLOAD) ?: ByteArray(0),
        requestId = fixed32(data, DATA_REQUEST_ID),
    )
}

/**
 * Names come from the User sub-message (field 2) and are null when it is absent. lastHeard and
 * hopsAway are likewise null when their fields are missing.
 */
private fun decodeNodeInfo(n: Map<Int, List<Any>>): MeshEvent {
    val user = message(n, 2)
    // device_metrics (NodeInfo field 6) carries battery level and voltage.
    val metrics = message(n, 6)
    // Example: 87 gives batteryPercent 87 and charging false. 101 gives null and true. An absent
    // level gives null and false.
    val battery = metrics?.let { uintOrNull(it, 1)?.toInt() }
    return MeshEvent.NodeSeen(
        nodeNum = uint(n, 1),
        longName = user?.let { string(it, 2) },
        shortName = user?.let { string(it, 3) },
        lastHeard = fixed32OrNull(n, 5),
        snr = float(n, 4),
        hopsAway = uintOrNull(n, 9)?.toInt(),
        batteryPercent = battery?.takeIf { it < BATTERY_PLUGGED_IN },
        volts = metrics?.let { float(it, 2) },
        charging = battery != null && battery >= BATTERY_PLUGGED_IN,
    )
}

/**
 * The channel index is read as a signed int32 and the role as unsigned. raw keeps the settings
 * bytes unparsed, or holds an empty array when they are absent.
 */
internal fun decodeChannel(c: Map<Int, List<Any>>): MeshEvent {
    // Empty or absent settings bytes are not parsed, which leaves name empty and psk an empty
    // array.
    val settings = bytes(c, 2)?.takeIf { it.isNotEmpty() }?.let { parse(it) }
    return MeshEvent.ChannelSlot(
        index = int32(c, 1),
        role = uint(c, 3).toInt(),
        name = settings?.let { string(it, SETTINGS_NAME) } ?: "",
        psk = settings?.let { bytes(it, SETTINGS_PSK) } ?: ByteArray(0),
        raw = bytes(c, 2) ?: ByteArray(0),
    )
}

/**
 * An absent SSID becomes an empty string. raw holds the undecoded NetworkConfig bytes that were
 * parsed into n.
 */
private fun decodeNetwork(n: Map<Int, List<Any>>, raw: ByteArray): MeshEvent =
    MeshEvent.Network(bool(n, NETWORK_WIFI_ENABLED), string(n, NETWORK_WIFI_SSID) ?: "", raw)

/**
 * Preset (2) and hop limit (8) are read by raw field numbers. Tx power is read as a signed int32
 * and the other numeric fields as unsigned varints.
 */
private fun decodeLoRa(l: Map<Int, List<Any>>, raw: ByteArray): MeshEvent =
    MeshEvent.LoRa(
        usePreset = bool(l, LORA_USE_PRESET),
        modemPreset = uint(l, 2).toInt(),
        bandwidth = uint(l, LORA_BANDWIDTH).toInt(),
        spreadFactor = uint(l, LORA_SPREAD_FACTOR).toInt(),
        codingRate = uint(l, LORA_CODING_RATE).toInt(),
        region = uint(l, LORA_REGION).toInt(),
        hopLimit = uint(l, 8).toInt(),
        txPower = int32(l, 10),
        channelNum = uint(l, LORA_CHANNEL_NUM).toInt(),
        raw = raw,
    )

// --- encode ---

/**
 * A MeshPacket{to, decoded Data{portnum, payload}}. [id] 0 and [channel] 0 omit their
 * fields; [wantResponse] and [wantAck] are written only when set.
 */
fun meshPacket(
    to: Long,
    portnum: Int,
    payload: ByteArray,
    id: Long = 0L,
    channel: Int = 0,
    wantResponse: Boolean = false,
    wantAck: Boolean = false,
): ByteArray {
    // Data is assembled first because it is embedded whole as the length-delimited decoded field.
    // want_response is appended only when true.
    var data = wVarint(DATA_PORTNUM, portnum.toLong()) + wBytes(DATA_PAYLOAD, payload)
    if (wantResponse) data += wBool(DATA_WANT_RESPONSE, true)
    // Fields are appended in ascending field-number order: to (2), channel (3), decoded (4), id
    // (6), want_ack (10). For example, meshPacket(BROADCAST, PORT_TEXT, bytes) writes only to and
    // decoded.
    var packet = wFixed32(PACKET_TO, to)
    if (channel != 0) packet += wVarint(PACKET_CHANNEL, channel.toLong())
    packet += wBytes(PACKET_DECODED, data)
    if (id != 0L) packet += wFixed32(PACKET_ID, id)
    if (wantAck) packet += wBool(PACKET_WANT_ACK, true)
    return packet
}

/** Short human-readable summary of the LoRa settings. */
fun MeshEvent.LoRa.describe(): String {
    // An unknown region code prints as its number, e.g. "region 42". Region 3 with preset 0 gives
    // "EU_868 LONG_FAST"; with usePreset false, bandwidth 250, SF 11, CR 5 and channel 0 it gives
    // "EU_868 BW250 SF11 CR5 ch0".
    val region = REGIONS[this.region] ?: "region ${this.region}"
    return if (usePreset) {
        "$region ${MODEM_PRESETS[modemPreset] ?: "preset $modemPreset"}"
    } else {
        "$region BW$bandwidth SF$spreadFactor CR$codingRate ch$channelNum"
    }
}

/** Long and short name from a User payload; null when empty or when neither name is present. */
fun decodeUser(payload: ByteArray): MeshUser? {
    // Empty input skips parsing. One present name is enough to return a MeshUser, and the other
    // stays null.
    if (payload.isEmpty()) return null
    val u = parse(payload)
    val longName = string(u, 2)
    val shortName = string(u, 3)
    return if (longName != null || shortName != null) MeshUser(longName, shortName) else null
}
