/*
 * Converts API transfer objects into domain models through extension functions, one per DTO type.
 * Nested DTOs are converted by the matching function: a device's position, battery and config each
 * stay null when absent, and the account's tile layers are converted one by one. Absent values get
 * defaults, some fields are renamed, and the kind, origin and status strings are turned into
 * domain values by each type's parse function.
 */
package net.torveto.lauma.api

import net.torveto.lauma.domain.Account
import net.torveto.lauma.domain.Battery
import net.torveto.lauma.domain.Device
import net.torveto.lauma.domain.DeviceKind
import net.torveto.lauma.domain.InfraNode
import net.torveto.lauma.domain.InfraStatus
import net.torveto.lauma.domain.LatLon
import net.torveto.lauma.domain.MeshStatus
import net.torveto.lauma.domain.Message
import net.torveto.lauma.domain.MessageOrigin
import net.torveto.lauma.domain.Position
import net.torveto.lauma.domain.SharedChannel
import net.torveto.lauma.domain.TileLayer
import net.torveto.lauma.domain.TrackPoint
import net.torveto.lauma.domain.TrackerConfig

/**
 * The full channel list becomes channels, while trackedChannels uses trackedChannels and falls back
 * to that full list when trackedChannels is absent. A missing messageMaxBytes becomes 200.
 */
fun MeDto.toDomain(): Account = Account(
    id = id,
    username = username,
    role = role,
    channels = channels,
    trackedChannels = trackedChannels ?: channels,
    base = LatLon(base.lat, base.lon),
    tileLayers = tileLayers.map { it.toDomain() },
    defaultLayer = defaultLayer,
    sharedChannels = sharedChannels.map { SharedChannel(it.id, it.name, it.description) },
    messageMaxBytes = messageMaxBytes ?: 200,
)

/**
 * A null attribution becomes an empty string, so TileLayer always gets a non-null attribution.
 */
fun TileLayerDto.toDomain(): TileLayer = TileLayer(id, label, maxZoom, attribution.orEmpty())

/**
 * The separate lat and lon are joined into one LatLon, alt becomes altM and ts becomes timestamp.
 */
fun PositionDto.toDomain(): Position = Position(
    latLon = LatLon(lat, lon), altM = alt, timestamp = ts, ageS = ageS,
    speedKmh = speedKmh, courseDeg = courseDeg, sats = sats,
    stale = stale, snr = snr, hops = hops,
)

/**
 * The arguments are positional, so they must keep the order of Battery's constructor parameters.
 */
fun BatteryDto.toDomain(): Battery = Battery(pct, voltage, charging)

fun ConfigDto.toDomain(): TrackerConfig = TrackerConfig(
    nodeId = nodeId,
    intervalS = intervalS,
    gpsAlwaysOn = gpsAlwaysOn,
    debug = debug,
    synced = synced,
    attempts = attempts,
    maxAttempts = maxAttempts,
    gaveUp = gaveUp,
    lastTryAgeS = lastTryAgeS,
    confirmedAgeS = confirmedAgeS,
    lastError = lastError,
)

/**
 * Used only when a device arrives with a null colour.
 */
private const val FALLBACK_COLOUR = "#3f7fb5"

/**
 * lossPct becomes lossPercent and fix becomes hasFix.
 */
fun DeviceDto.toDomain(): Device = Device(
    nodeId = nodeId,
    hex = hex,
    name = name,
    kind = DeviceKind.parse(kind),
    colour = colour ?: FALLBACK_COLOUR,
    adopted = adopted,
    channel = channel,
    isLauma = isLauma,
    lastSeen = lastSeen,
    hops = hops,
    position = position?.toDomain(),
    battery = battery?.toDomain(),
    lossPercent = lossPct,
    hasFix = fix,
    config = config?.toDomain(),
)

/**
 * positionsCloud becomes cloudPositions and positionsWindowMin becomes positionWindowMin.
 */
fun MeshDto.toDomain(): MeshStatus = MeshStatus(
    nodesOnline = nodesOnline,
    nodesTotal = nodesTotal,
    infraOnline = infraOnline,
    infraTotal = infraTotal,
    infraWindowMin = infraWindowMin,
    cloudPositions = positionsCloud,
    positionWindowMin = positionsWindowMin,
    trackersOnline = trackersOnline,
    cloudLink = cloudLink,
    lastPacketAgeS = lastPacketAgeS,
)

/**
 * Wire names match domain names here, except ts, which becomes timestamp.
 */
fun MessageDto.toDomain(): Message = Message(
    timestamp = ts,
    text = text,
    channel = channel,
    sender = sender,
    nodeId = nodeId,
    senderUser = senderUser,
    origin = MessageOrigin.parse(origin),
    packetId = packetId,
    sentError = sentError,
)

/**
 * The arguments are positional: coordinates first, then ts, then speedKmh.
 */
fun TrackPointDto.toDomain(): TrackPoint = TrackPoint(LatLon(lat, lon), ts, speedKmh)

/**
 * latLon is set only when both coordinates are present. For example, lat = 56.9 with a null lon
 * gives a null latLon, not half a position.
 */
fun InfraDto.toDomain(): InfraNode = InfraNode(
    nodeId = nodeId,
    nodeHex = nodeHex,
    name = name,
    status = InfraStatus.parse(status),
    ageS = ageS,
    batteryPercent = batteryPct,
    volts = voltage,
    charging = charging,
    lastSnr = lastSnr,
    lastHops = lastHops,
    remoteManaged = remoteManaged,
    latLon = if (lat != null && lon != null) LatLon(lat, lon) else null,
)
