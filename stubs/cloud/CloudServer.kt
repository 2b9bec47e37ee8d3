// Stand-in: the cloud service the app talks to over HTTP (LaumaClient), which can't be had here. A small
// server on this machine's loopback, its state in memory, seeded from stubs/cloud/seed.json. Start it with
// `mvn -q compile exec:java -Dexec.args=8080` (port, then an optional seed file) and point the login screen's
// server field at http://127.0.0.1:8080; tests start it on a free port with CloudServer(port = 0).
package stubs.cloud

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import net.torveto.lauma.api.AdoptChannelDto
import net.torveto.lauma.api.AdoptChannelsDto
import net.torveto.lauma.api.AdoptResultDto
import net.torveto.lauma.api.BatteryDto
import net.torveto.lauma.api.ChannelKeyDto
import net.torveto.lauma.api.ChannelKeysDto
import net.torveto.lauma.api.ConfigDto
import net.torveto.lauma.api.DeviceDto
import net.torveto.lauma.api.DevicesDto
import net.torveto.lauma.api.ErrorDetailDto
import net.torveto.lauma.api.InfraDto
import net.torveto.lauma.api.MeDto
import net.torveto.lauma.api.MeshDto
import net.torveto.lauma.api.MessageDto
import net.torveto.lauma.api.MessagesDto
import net.torveto.lauma.api.PositionDto
import net.torveto.lauma.api.SharedChannelDto
import net.torveto.lauma.api.SightingResultDto
import net.torveto.lauma.api.TileLayerDto
import net.torveto.lauma.api.TokenDto
import net.torveto.lauma.api.TrackDto
import net.torveto.lauma.api.TrackPointDto
import net.torveto.lauma.api.TrackerKeyDto
import net.torveto.lauma.api.TrackerKeysDto
import net.torveto.lauma.api.UserDto
import net.torveto.lauma.domain.LatLon
import net.torveto.lauma.domain.diag.CrashReport

@Serializable
class Seed(
    @SerialName("message_max_bytes") val messageMaxBytes: Int = 200,
    /** Sends one user may make in a minute before the rate limit answers 429. */
    @SerialName("sends_per_minute") val sendsPerMinute: Int = 6,
    /** Failed adoptions one user may make in ten minutes. */
    @SerialName("adopt_failures") val adoptFailures: Int = 5,
    @SerialName("config_max_attempts") val configMaxAttempts: Int = 5,
    val users: List<User>,
    val channels: List<Channel>,
    val layers: List<Layer>,
    val devices: List<Dev>,
    val infra: List<Infra> = emptyList(),
    /** Adoption code (hyphens optional) to the tracker's node id. */
    val codes: Map<String, Long> = emptyMap(),
    val messages: List<SeedMessage> = emptyList(),
)

@Serializable
class User(
    val id: Long, val username: String, val password: String, val role: String = "member",
    val confirmed: Boolean = true, val channels: List<String>, val tracked: List<String>? = null,
    val base: LatLon, val layers: List<String>, @SerialName("default_layer") val defaultLayer: String,
)

@Serializable
class Channel(
    val id: Long, val name: String, @SerialName("psk_b64") val pskB64: String,
    /** A message board for its members. */
    val shared: Boolean = false, val description: String? = null,
    /** Users who may adopt trackers onto it. */
    val owners: List<Long> = emptyList(),
)

@Serializable
class Layer(
    val id: String, val label: String, @SerialName("max_zoom") val maxZoom: Int, val attribution: String? = null,
    /** The colour its tiles are drawn in. */
    val colour: String = "#c8d8b0",
)

@Serializable
class Dev(
    @SerialName("node_id") val nodeId: Long, var name: String, val kind: String, val colour: String? = null,
    var channel: String? = null, @SerialName("is_lauma") val isLauma: Boolean = false, var adopted: Boolean = false,
    @SerialName("adopt_key") val adoptKey: String? = null, val hops: Int? = null, val snr: Double? = null,
    @SerialName("loss_pct") val lossPct: Double? = null, val fix: Boolean? = null, var battery: BatteryDto? = null,
    /** Positions as [age_s, lat, lon, speed_kmh], oldest first. */
    val path: List<List<Double>> = emptyList(),
    @SerialName("interval_s") val intervalS: Int = 300,
) {
    @Transient val track = mutableListOf<TrackPointDto>()
    @Transient var cfg: Cfg? = null
    val lastSeen get() = track.lastOrNull()?.ts
}

class Cfg(
    var intervalS: Int, var gpsAlwaysOn: Boolean = false, var debug: Boolean = false, var synced: Boolean = true,
    var attempts: Int = 0, var gaveUp: Boolean = false, var lastTry: Long? = null, var confirmedAt: Long? = null,
    var lastError: String? = null,
)

@Serializable
class Infra(
    @SerialName("node_id") val nodeId: Long, val name: String, @SerialName("age_s") val ageS: Long,
    @SerialName("battery_pct") val batteryPct: Int? = null, val voltage: Double? = null, val charging: Boolean = false,
    @SerialName("last_snr") val lastSnr: Double? = null, @SerialName("last_hops") val lastHops: Int? = null,
    @SerialName("remote_managed") val remoteManaged: Boolean = false, val lat: Double? = null, val lon: Double? = null,
    /** Users who list it. */
    val owners: MutableSet<Long> = mutableSetOf(),
) {
    @Transient var heardAt = 0L
}

@Serializable
class SeedMessage(val channel: String, val sender: String, val text: String, @SerialName("age_s") val ageS: Long)

/** A refusal, answered with its status and an [ErrorDetailDto]. */
class Fail(val status: Int, val code: String, message: String) : Exception(message)

class Reply(val status: Int, val body: ByteArray, val type: String = "application/json")

class CloudServer(port: Int = 0, seedFile: File = File("stubs/cloud/seed.json")) : AutoCloseable {
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val seed: Seed = json.decodeFromString(seedFile.readText())
    private val tokens = mutableMapOf<String, Long>()
    private val messages = mutableListOf<MessageDto>()
    private val codes = seed.codes.mapKeys { norm(it.key) }
    private val recent = mutableMapOf<String, MutableList<Long>>()
    private val sightingKeys = mutableSetOf<String>()
    private var nextPacket = 1L
    val sightings = mutableListOf<JsonObject>()
    val crashes = linkedMapOf<String, CrashReport>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val port: Int get() = server.address.port
    val url: String get() = "http://${InetAddress.getLoopbackAddress().hostAddress}:$port"

    init {
        val now = now()
        for (d in seed.devices) {
            d.path.forEach { p -> d.track += TrackPointDto(now - p[0].toLong(), p[1], p[2], speedKmh = p.getOrNull(3), src = "cloud") }
            d.battery = d.battery?.copy(ts = d.lastSeen)
            if (d.adopted && d.isLauma) d.cfg = Cfg(d.intervalS)
        }
        seed.infra.forEach { it.heardAt = now - it.ageS }
        seed.messages.forEach { m ->
            messages += MessageDto(now - m.ageS, m.text, m.channel, packetId = nextPacket++, sender = m.sender, senderUser = m.sender, origin = "mesh")
        }
        server.executor = Executors.newCachedThreadPool { r -> Thread(r, "cloud-stand-in").apply { isDaemon = true } }
        server.createContext("/") { ex -> answer(ex) }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun now() = System.currentTimeMillis() / 1000

    private fun answer(ex: HttpExchange) {
        val reply = try {
            synchronized(this) { route(ex) }
        } catch (f: Fail) {
            Reply(f.status, json.encodeToString(ErrorDetailDto(f.code, f.message)).toByteArray())
        } catch (e: Exception) {
            Reply(400, json.encodeToString(ErrorDetailDto("bad_request", e.message)).toByteArray())
        }
        ex.responseHeaders.add("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        ex.responseBody.use { it.write(reply.body) }
    }

    private inline fun <reified T> ok(value: T, status: Int = 200) = Reply(status, json.encodeToString(value).toByteArray())

    private fun route(ex: HttpExchange): Reply {
        val seg = ex.requestURI.path.trim('/').split('/')
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val text = ex.requestBody.readBytes().decodeToString()
        val body by lazy { json.parseToJsonElement(text).jsonObject }
        val user by lazy {
            val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            seed.users.firstOrNull { it.id == tokens[token] } ?: throw Fail(401, "unauthorized", "not logged in")
        }
        if (ex.requestMethod == "GET" && seg.size == 6 && seg[0] == "api" && seg[1] == "tiles") return tile(seg.drop(1))
        val id = seg.getOrNull(2)?.toLongOrNull()
        return when (ex.requestMethod + " " + seg.joinToString("/") { if (it.toLongOrNull() != null) "#" else it }) {
            "POST api/login" -> login(body)
            "GET api/me" -> ok(me(user))
            "GET api/devices" -> ok(DevicesDto(now(), visible(user).map { device(it) }, user.channels))
            "GET api/mesh" -> ok(mesh(user))
            "GET api/messages" -> {
                val since = now() - (query["hours"]?.toLong() ?: 24) * 3600
                ok(MessagesDto(messages.filter { it.channel in user.channels && it.ts >= since }.takeLast(query["limit"]?.toInt() ?: 50)))
            }
            "POST api/messages" -> send(user, body)
            "GET api/devices/#/track" -> {
                val since = now() - (query["hours"]?.toLong() ?: 24) * 3600
                ok(TrackDto(id!!, dev(user, id).track.filter { it.ts >= since }))
            }
            "POST api/devices/#/config" -> setConfig(user, id!!, body)
            "POST api/devices/#/config/ack" -> ack(user, id!!, body)
            "GET api/adopt/channels" -> ok(AdoptChannelsDto(adoptable(user).map { AdoptChannelDto(it) }))
            "POST api/adopt" -> adopt(user, body)
            "GET api/infra" -> ok(seed.infra.filter { user.id in it.owners }.map { infra(it) })
            "POST api/infra" -> {
                val hex = body.str("node_hex").removePrefix("!").lowercase()
                val node = seed.infra.firstOrNull { it.nodeId == hex.toLongOrNull(16) } ?: throw Fail(404, "unknown_node", "no such node heard")
                if (!node.owners.add(user.id)) throw Fail(409, "already_added", "already listed")
                ok(infra(node), 201)
            }
            "DELETE api/infra/#" -> {
                val node = seed.infra.firstOrNull { it.nodeId == id && user.id in it.owners } ?: throw Fail(404, "unknown_node", "not listed")
                node.owners -= user.id
                Reply(204, ByteArray(0))
            }
            "GET api/keys/channels" -> ok(ChannelKeysDto(seed.channels.filter { it.name in user.channels }.map { ChannelKeyDto(it.name, it.pskB64) }))
            "GET api/keys/trackers" -> ok(TrackerKeysDto(visible(user).filter { it.adopted && it.adoptKey != null }.map { TrackerKeyDto(it.nodeId, it.adoptKey!!) }))
            "POST api/sightings" -> sight(user, body)
            "POST api/crashes" -> {
                val report = json.decodeFromString<CrashReport>(text)
                if (report.id.isBlank() || report.stack.size > CrashReport.MAX_FRAMES) throw Fail(422, "invalid_report", "report refused")
                crashes[report.id] = report
                ok(buildJsonObject { put("accepted", true) }, 201)
            }
            else -> throw Fail(404, "not_found", "no such call")
        }
    }

    private fun login(body: JsonObject): Reply {
        val u = seed.users.firstOrNull { it.username == body.str("username") && it.password == body.str("password") }
            ?: throw Fail(401, "bad_credentials", "wrong username or password")
        if (!u.confirmed) throw Fail(403, "unconfirmed", "account not confirmed")
        val token = UUID.randomUUID().toString()
        tokens[token] = u.id
        return ok(TokenDto(token, 30L * 86400, UserDto(u.id, u.username, u.role)))
    }

    private fun me(u: User) = MeDto(
        u.id, u.username, u.role, u.channels, u.tracked,
        seed.channels.filter { it.shared && it.name in u.channels }.map { SharedChannelDto(it.id, it.name, it.description) },
        seed.messageMaxBytes, u.base,
        seed.layers.filter { it.id in u.layers }.map { TileLayerDto(it.id, it.label, it.maxZoom, it.attribution) },
        u.defaultLayer,
    )

    private fun visible(u: User) = seed.devices.filter { it.channel != null && it.channel in u.channels }

    private fun dev(u: User, id: Long) = visible(u).firstOrNull { it.nodeId == id } ?: throw Fail(404, "unknown_device", "no such device")

    private fun device(d: Dev): DeviceDto {
        val now = now()
        val p = d.track.lastOrNull()
        return DeviceDto(
            d.nodeId, hex(d.nodeId), d.name, d.kind, d.colour, d.adopted, d.channel, d.isLauma, d.lastSeen, d.snr,
            hops = d.hops, battery = d.battery, lossPct = d.lossPct, fix = d.fix, config = d.cfg?.let { config(d.nodeId, it) },
            position = p?.let { PositionDto(it.lat, it.lon, it.alt, it.ts, now - it.ts, it.speedKmh, sats = it.sats, src = it.src, snr = d.snr, hops = d.hops, stale = now - it.ts > 600) },
        )
    }

    private fun config(id: Long, c: Cfg): ConfigDto {
        val now = now()
        return ConfigDto(id, c.intervalS, c.gpsAlwaysOn, c.debug, c.synced, c.attempts, c.gaveUp, seed.configMaxAttempts,
            c.lastTry?.let { now - it }, c.confirmedAt?.let { now - it }, c.lastError)
    }

    private fun infra(n: Infra): InfraDto {
        val age = now() - n.heardAt
        val status = if (age <= ONLINE_MIN * 60) "online" else if (age <= INFRA_WINDOW_MIN * 60) "late" else "offline"
        return InfraDto(n.nodeId, hex(n.nodeId), n.name, status, age, n.batteryPct, n.voltage, n.charging, n.lastSnr, n.lastHops, n.remoteManaged, n.lat, n.lon)
    }

    private fun mesh(u: User): MeshDto {
        val now = now()
        val devs = visible(u)
        val infra = seed.infra.filter { u.id in it.owners }
        val heard = devs.mapNotNull { it.lastSeen } + infra.map { it.heardAt }
        val online = devs.filter { (it.lastSeen ?: 0) >= now - ONLINE_MIN * 60 }
        val infraOnline = infra.count { it.heardAt >= now - INFRA_WINDOW_MIN * 60 }
        return MeshDto(
            now, nodesOnline = online.size + infra.count { it.heardAt >= now - ONLINE_MIN * 60 }, nodesTotal = devs.size + infra.size,
            infraOnline = infraOnline, infraTotal = infra.size, infraWindowMin = INFRA_WINDOW_MIN.toInt(),
            positionsCloud = devs.sumOf { d -> d.track.count { it.ts >= now - POSITIONS_WINDOW_MIN * 60 } },
            positionsWindowMin = POSITIONS_WINDOW_MIN.toInt(),
            gatewaysOnline = infra.count { it.remoteManaged && it.heardAt >= now - ONLINE_MIN * 60 },
            trackersOnline = online.count { it.isLauma }, cloudLink = infraOnline > 0,
            lastPacketAgeS = heard.maxOrNull()?.let { now - it }, onlineWindowMin = ONLINE_MIN.toInt(),
        )
    }

    private fun send(u: User, body: JsonObject): Reply {
        val channel = body.str("channel")
        val text = body.str("text").trim()
        if (text.isEmpty()) throw Fail(400, "empty", "message is empty")
        if (channel !in u.channels) throw Fail(403, "channel_not_yours", "not your channel")
        if (seed.channels.none { it.name == channel && it.shared }) throw Fail(403, "channel_not_shared", "channel has no board")
        if ("${u.username}: $text".encodeToByteArray().size > seed.messageMaxBytes) throw Fail(400, "too_long", "message too long")
        if (!allow("send:${u.id}", seed.sendsPerMinute, 60)) throw Fail(429, "rate_limited", "too many messages")
        note("send:${u.id}")
        val m = MessageDto(now(), text, channel, packetId = nextPacket++, sender = u.username, senderUser = u.username, origin = "app", sentVia = "cloud")
        messages += m
        return ok(m, 201)
    }

    private fun setConfig(u: User, id: Long, body: JsonObject): Reply {
        val d = dev(u, id)
        val c = d.cfg ?: throw Fail(409, "not_configurable", "not an adopted Lauma tracker")
        val interval = body["interval_s"]?.jsonPrimitive?.intOrNull ?: c.intervalS
        if (interval !in 10..86400) throw Fail(400, "bad_interval", "interval out of range")
        val debug = body["debug"]?.jsonPrimitive?.booleanOrNull ?: c.debug
        if (interval != c.intervalS || debug != c.debug) {
            c.intervalS = interval; c.debug = debug
            c.synced = false; c.attempts = 0; c.gaveUp = false; c.lastTry = null; c.lastError = null
        }
        return ok(config(id, c))
    }

    private fun ack(u: User, id: Long, body: JsonObject): Reply {
        val c = dev(u, id).cfg ?: throw Fail(409, "not_configurable", "not an adopted Lauma tracker")
        if (body["interval_s"]!!.jsonPrimitive.intOrNull == c.intervalS && body["debug"]!!.jsonPrimitive.boolean == c.debug &&
            body["gps_always_on"]!!.jsonPrimitive.boolean == c.gpsAlwaysOn) {
            c.synced = true; c.gaveUp = false; c.confirmedAt = body["at"]!!.jsonPrimitive.long; c.lastError = null
        } else {
            c.lastError = "acked config differs"
        }
        return ok(config(id, c))
    }

    private fun adoptable(u: User) = seed.channels.filter { it.name in u.channels && u.id in it.owners }.map { it.name }

    private fun adopt(u: User, body: JsonObject): Reply {
        val key = "adopt:${u.id}"
        if (!allow(key, seed.adoptFailures, 600)) throw Fail(429, "rate_limited", "too many attempts")
        val channel = body.str("channel")
        if (channel !in adoptable(u)) throw Fail(403, "channel_not_yours", "cannot adopt onto this channel")
        val d = codes[norm(body.str("code"))]?.let { n -> seed.devices.firstOrNull { it.nodeId == n } }
        if (d == null || d.adopted) { note(key); throw Fail(if (d == null) 404 else 409, if (d == null) "unknown_code" else "already_adopted", "code refused") }
        d.adopted = true
        d.channel = channel
        body["name"]?.jsonPrimitive?.content?.takeIf { it.isNotBlank() }?.let { d.name = it }
        if (d.isLauma) d.cfg = Cfg(d.intervalS)
        return ok(AdoptResultDto(d.name, channel, d.nodeId))
    }

    /** Keeps new sightings; those of the account's devices extend their track and battery, and count as a config delivery try. */
    private fun sight(u: User, body: JsonObject): Reply {
        var stored = 0
        var skipped = 0
        val now = now()
        for (e in body["sightings"]!!.jsonArray) {
            val s = e.jsonObject
            val nodeId = s["node_id"]!!.jsonPrimitive.long
            if (!sightingKeys.add("$nodeId/${s["packet_id"]!!.jsonPrimitive.long}")) { skipped++; continue }
            sightings += s
            stored++
            val d = visible(u).firstOrNull { it.nodeId == nodeId } ?: continue
            val ts = s["ts"]!!.jsonPrimitive.long
            if (ts > (d.lastSeen ?: 0)) {
                d.track += TrackPointDto(ts, s["lat"]!!.jsonPrimitive.double, s["lon"]!!.jsonPrimitive.double,
                    s["alt"]?.jsonPrimitive?.doubleOrNull, s["speed_kmh"]?.jsonPrimitive?.doubleOrNull, s["sats"]?.jsonPrimitive?.intOrNull, "phone")
                val pct = s["battery_pct"]?.jsonPrimitive?.intOrNull
                val volts = s["voltage"]?.jsonPrimitive?.doubleOrNull
                if (pct != null || volts != null) d.battery = BatteryDto(pct, volts, s["charging"]?.jsonPrimitive?.booleanOrNull ?: false, ts)
            }
            d.cfg?.takeIf { !it.synced && !it.gaveUp }?.let { c ->
                c.attempts++; c.lastTry = now
                if (c.attempts >= seed.configMaxAttempts) { c.gaveUp = true; c.lastError = "no ack after ${c.attempts} tries" }
            }
        }
        return ok(SightingResultDto(stored, skipped))
    }

    /** A plain tile of the layer's colour, checkered by position, so each square reads as itself. */
    private fun tile(seg: List<String>): Reply {
        val layer = seed.layers.firstOrNull { it.id == seg[1] } ?: throw Fail(404, "unknown_layer", "no such layer")
        val (z, x, y) = listOf(seg[2], seg[3], seg[4].substringBefore('.')).map { it.toInt() }
        if (z > layer.maxZoom || x !in 0 until (1 shl z) || y !in 0 until (1 shl z)) throw Fail(404, "no_tile", "outside the layer")
        val base = Color.decode(layer.colour)
        val img = BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.color = if ((x + y) % 2 == 0) base else base.darker()
        g.fillRect(0, 0, 256, 256)
        g.dispose()
        val out = ByteArrayOutputStream()
        ImageIO.write(img, "png", out)
        return Reply(200, out.toByteArray(), "image/png")
    }

    private fun allow(key: String, max: Int, windowS: Long): Boolean {
        val times = recent.getOrPut(key) { mutableListOf() }
        times.removeAll { it < now() - windowS }
        return times.size < max
    }

    private fun note(key: String) { recent.getOrPut(key) { mutableListOf() } += now() }

    private fun JsonObject.str(name: String) = this[name]?.jsonPrimitive?.content ?: throw Fail(400, "missing_$name", "$name is missing")

    private companion object {
        const val ONLINE_MIN = 60L
        const val INFRA_WINDOW_MIN = 180L
        const val POSITIONS_WINDOW_MIN = 120L

        fun norm(code: String) = code.filterNot { it == '-' || it.isWhitespace() }.uppercase()

        fun hex(nodeId: Long) = "!" + nodeId.toString(16).padStart(8, '0')
    }
}

/** Starts the stand-in: port (default 8080), then an optional seed file. */
fun main(args: Array<String>) {
    val server = CloudServer(args.getOrNull(0)?.toInt() ?: 8080, File(args.getOrNull(1) ?: "stubs/cloud/seed.json"))
    println("cloud stand-in at ${server.url}")
    Thread.currentThread().join()
}
