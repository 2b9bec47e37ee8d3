@file:JvmName("MeshSightingKt")

package net.torveto.lauma.domain.mesh

import kotlin.math.abs

import net.torveto.lauma.domain.Battery
import net.torveto.lauma.domain.Contact
import net.torveto.lauma.domain.Sighting

/**
 * How far a node's claimed epoch (`rxTime`/`Position.time`) may diverge from the
 * time we heard it before the claim is disbelieved (an hour).
 */
const val CLOCK_SLACK_S = 3600L

/**
 * The single usable "last heard" instant for a mesh reading. The packet's [rxTime]
 * is the base when it is set and within [CLOCK_SLACK_S] of [heardAt]; otherwise
 * [heardAt] is. A [claimed] time wins over that base when it too lies within the slack.
 */
private fun bestClock(claimed: Long?, heardAt: Long, rxTime: Long): Long {
    // A zero rxTime means unset. Example: with heardAt=10000, an rxTime of 12000 is within the
    // hour and becomes the base. An rxTime of 15000 is not, so 10000 is used.
    val base = if (rxTime > 0L && abs(rxTime - heardAt) <= CLOCK_SLACK_S) rxTime else heardAt
    // Claimed is checked against the base, not heardAt. Example: with heardAt=10000, rxTime=13600
    // and claimed=17200, the claim is accepted even though it is two hours from heardAt.
    return if (claimed != null && abs(claimed - base) <= CLOCK_SLACK_S) claimed else base
}

/**
 * Map a mesh [Packet] to a [Sighting], or null when it isn't a usable
 * location reading.
 */
internal fun MeshEvent.Packet.toSighting(heardAt: Long, channel: String? = null): Sighting? = when (portnum) {
    // A portnum 256 payload that fails isPosrep yields no sighting.
    PORT_LAUMA -> laumaSighting(heardAt, channel)        // our custom app: posrep wire
    PORT_POSITION -> positionSighting(heardAt, channel)  // community Position
    else -> null
}

/**
 * Map a mesh packet to a [Contact]. Unlike [toSighting] it does *not* require the
 * payload to be a location, and a malformed posrep or telemetry body contributes
 * nothing rather than throwing.
 *
 * Battery comes from the Lauma `posrep` (portnum 256) when it carries one, else from
 * the [MeshTelemetry] (portnum 67) a plain Meshtastic node reports. `since` is the
 * [bestClock] of the packet's rxTime and our heard time.
 */
internal fun MeshEvent.Packet.toContact(heardAt: Long, channel: String? = null): Contact {
    // The full Lauma posrep wire (fix/battery/gnss); null for plain Meshtastic nodes.
    val posrep = if (portnum == PORT_LAUMA && isPosrep(payload)) runCatching { decodePosrep(payload) }.getOrNull() else null
    // A plain (non-Lauma) node's device telemetry — its battery when it carries no posrep.
    val telemetry = if (portnum == PORT_TELEMETRY) runCatching { decodeMeshTelemetry(payload) }.getOrNull() else null
    // With no claimed time, since is rxTime when it is within an hour of heardAt, else heardAt.
    val since = bestClock(claimed = null, heardAt = heardAt, rxTime = rxTime)
    return Contact(
        nodeId = from,
        timestamp = since,
        // Lauma-only; null for a plain Meshtastic node means "no fix known".
        hasFix = posrep?.hasFix,
        // Battery: the posrep subtree if present (Lauma), else the telemetry one (a normal
        // node). Same shape, so one Battery either way.
        battery = posrep?.let {
            // A posrep with neither percent nor volts gives a null battery rather than a Battery
            // of nulls. Only portnum 67 reaches the telemetry branch, since posrep is null for
            // every other portnum.
            if (it.batteryPercent != null || it.volts != null)
                Battery(it.batteryPercent, it.volts, it.charging) else null
        } ?: telemetry?.let { Battery(it.batteryPercent, it.volts?.toDouble(), it.charging) },
        channel = channel,
        lauma = posrep != null,
        // The receive link's quality and distance for this packet.
        snr = rxSnr?.toDouble(),
        hops = hopsAway,
    )
}

private fun MeshEvent.Packet.laumaSighting(heardAt: Long, channel: String?): Sighting? {
    // Rejects any portnum 256 payload that is not a posrep before decoding.
    if (!isPosrep(payload)) return null
    val p = decodePosrep(payload)
    // Lauma posrep: the packet's rxTime when plausible, else our heard time.
    return sighting(
        bestClock(claimed = null, heardAt = heardAt, rxTime = rxTime), lauma = true, channel = channel,
        lat = p.lat, lon = p.lon, altM = p.altM, speedKmh = p.speedKmh, courseDeg = p.courseDeg,
        sats = p.sats, batteryPercent = p.batteryPercent, volts = p.volts, charging = p.charging,
    )
}

private fun MeshEvent.Packet.positionSighting(heardAt: Long, channel: String?): Sighting? {
    // Null here covers a missing or 0,0 fix. Range checks happen later in sighting.
    val p = decodeMeshPosition(payload) ?: return null
    // Normal mesh node: the fix's own time (p.time) when plausible, else the
    // packet's rxTime, else our heard time.
    return sighting(
        bestClock(claimed = p.time, heardAt = heardAt, rxTime = rxTime), lauma = false, channel = channel,
        lat = p.lat, lon = p.lon, altM = p.altM, speedKmh = p.speedKmh, courseDeg = p.courseDeg,
        sats = p.sats, batteryPercent = null, volts = null, charging = false,
    )
}

/**
 * Single hand-off point to the bus: drop a null-island or out-of-range fix and
 * stamp the packet's provenance.
 */
private fun MeshEvent.Packet.sighting(
    at: Long,
    lauma: Boolean,
    channel: String?,
    lat: Double,
    lon: Double,
    altM: Int?,
    speedKmh: Int?,
    courseDeg: Int?,
    sats: Int?,
    batteryPercent: Int?,
    volts: Double?,
    charging: Boolean,
): Sighting? {
    // Both ranges are inclusive, so ±90 and ±180 pass. The 0,0 check repeats decodeMeshPosition's
    // for Position, but is the only one for posrep.
    if ((lat == 0.0 && lon == 0.0) || lat !in -90.0..90.0 || lon !in -180.0..180.0) return null
    return Sighting(
        nodeId = from,
        timestamp = at,
        lat = lat,
        lon = lon,
        altM = altM,
        speedKmh = speedKmh,
        courseDeg = courseDeg,
        sats = sats,
        batteryPercent = batteryPercent,
        volts = volts,
        charging = charging,
        // Stamped at source, per sighting — the radio details of the packet that
        // carried this fix.
        snr = rxSnr?.toDouble(),
        hops = hopsAway,
        packetId = id,
        lauma = lauma,
        channel = channel,
    )
}
