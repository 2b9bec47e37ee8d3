/*
 * Wraps a ktor HttpClient built on the given engine around the cloud's JSON API and turns its
 * response DTOs into domain types. Every request goes through call(), which joins base and path,
 * adds the bearer token the store holds at that moment, runs the caller's setup and turns
 * transport failures and failure statuses into exceptions. login is the only method that writes to
 * the token store, and each later call reads the token again. The class also implements
 * SightingSink and CrashSink, so radio sightings and crash reports go out by the same path, and
 * close() releases the client.
 */
package net.torveto.lauma.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import java.io.IOException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import net.torveto.lauma.domain.Account
import net.torveto.lauma.domain.Device
import net.torveto.lauma.domain.InfraNode
import net.torveto.lauma.domain.MeshStatus
import net.torveto.lauma.domain.Message
import net.torveto.lauma.domain.Sighting
import net.torveto.lauma.domain.TrackPoint
import net.torveto.lauma.domain.TrackerConfig
import net.torveto.lauma.domain.diag.CrashReport
import net.torveto.lauma.domain.diag.CrashSink
import net.torveto.lauma.domain.mesh.ChannelKey
import net.torveto.lauma.domain.mesh.TrackerKey
import net.torveto.lauma.domain.radio.SightingSink

/**
 * The cloud service's HTTP API. Every call carries the [tokens]' bearer token; a 401 throws
 * [Unauthorized], any other failure status an [ApiException] with the server's error code, and a
 * server that can't be reached [Offline].
 */
class LaumaClient(baseUrl: String, engine: HttpClientEngine, private val tokens: TokenStore) : SightingSink, CrashSink {
    private val base = baseUrl.trimEnd('/')
    /**
     * The same Json instance decodes both response bodies and error bodies. Unknown keys are
     * ignored, so fields the server adds do not break decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val http = HttpClient(engine) {
        install(ContentNegotiation) { json(json) }
    }

    /** Logs in, keeps the token and returns the account. */
    suspend fun login(username: String, password: String): Account {
        // The login request carries whatever token is already stored, or none at all.
        val token: TokenDto = call(HttpMethod.Post, "/api/login") {
            jsonBody(buildJsonObject { put("username", username); put("password", password) })
        }.body()
        // The token is saved before me() runs, because me() goes through call(), which reads the
        // token from the store; in the other order, me() would go out without the new token.
        tokens.save(token.token)
        return me()
    }

    suspend fun me(): Account = call(HttpMethod.Get, "/api/me").body<MeDto>().toDomain()

    suspend fun devices(): List<Device> = call(HttpMethod.Get, "/api/devices").body<DevicesDto>().devices.map { it.toDomain() }

    suspend fun mesh(): MeshStatus = call(HttpMethod.Get, "/api/mesh").body<MeshDto>().toDomain()

    /**
     * Both values are sent as query parameters, for example ?hours=24&limit=50.
     */
    suspend fun messages(hours: Int, limit: Int): List<Message> = call(HttpMethod.Get, "/api/messages") {
        parameter("hours", hours); parameter("limit", limit)
    }.body<MessagesDto>().messages.map { it.toDomain() }

    /** Sends [text] on [channel] through the cloud; the message as stored. */
    suspend fun sendMessage(channel: String, text: String): Message = call(HttpMethod.Post, "/api/messages") {
        jsonBody(buildJsonObject { put("channel", channel); put("text", text) })
    }.body<MessageDto>().toDomain()

    suspend fun track(nodeId: Long, hours: Int = 24): List<TrackPoint> = call(HttpMethod.Get, "/api/devices/$nodeId/track") {
        parameter("hours", hours)
    }.body<TrackDto>().points.map { it.toDomain() }

    /**
     * setInterval and setDebug post only their own key to "/api/devices/{id}/config", with the
     * empty tail.
     */
    suspend fun setInterval(nodeId: Long, seconds: Int): TrackerConfig =
        config(nodeId, "", buildJsonObject { put("interval_s", seconds) })

    suspend fun setDebug(nodeId: Long, on: Boolean): TrackerConfig =
        config(nodeId, "", buildJsonObject { put("debug", on) })

    /** Reports that the tracker confirmed this config at [at] (epoch seconds). */
    suspend fun ackConfig(nodeId: Long, intervalS: Int, gpsAlwaysOn: Boolean, debug: Boolean, at: Long): TrackerConfig =
        config(nodeId, "/ack", buildJsonObject {
            put("interval_s", intervalS); put("gps_always_on", gpsAlwaysOn); put("debug", debug); put("at", at)
        })

    /**
     * The tail is appended to the path: "" gives ".../config" and "/ack" gives ".../config/ack".
     * Both forms decode the reply as a ConfigDto.
     */
    private suspend fun config(nodeId: Long, tail: String, body: JsonObject): TrackerConfig =
        call(HttpMethod.Post, "/api/devices/$nodeId/config$tail") { jsonBody(body) }.body<ConfigDto>().toDomain()

    /** The channels a tracker may be adopted onto. */
    suspend fun adoptChannels(): List<String> = call(HttpMethod.Get, "/api/adopt/channels").body<AdoptChannelsDto>().channels.map { it.name }

    suspend fun adopt(code: String, name: String, channel: String): AdoptResultDto = call(HttpMethod.Post, "/api/adopt") {
        jsonBody(buildJsonObject { put("code", code); put("name", name); put("channel", channel) })
    }.body()

    suspend fun infra(): List<InfraNode> = call(HttpMethod.Get, "/api/infra").body<List<InfraDto>>().map { it.toDomain() }

    /** Adds the infrastructure node [nodeHex] ("!" and eight hex digits) to the account. */
    suspend fun addInfra(nodeHex: String): InfraNode = call(HttpMethod.Post, "/api/infra") {
        jsonBody(buildJsonObject { put("node_hex", nodeHex) })
    }.body<InfraDto>().toDomain()

    /**
     * The response body is not read, but a failure status still throws inside call().
     */
    suspend fun removeInfra(nodeId: Long) {
        call(HttpMethod.Delete, "/api/infra/$nodeId")
    }

    suspend fun channelKeys(): List<ChannelKey> =
        call(HttpMethod.Get, "/api/keys/channels").body<ChannelKeysDto>().channels.map { ChannelKey(it.name, it.pskB64) }

    suspend fun trackerKeys(): List<TrackerKey> =
        call(HttpMethod.Get, "/api/keys/trackers").body<TrackerKeysDto>().trackers.map { TrackerKey(it.nodeId, it.adoptKey) }

    /** The URL template ({z}/{x}/{y}) of the cloud's tiles of layer [layerId]. */
    fun tileTemplate(layerId: String): String = "$base/api/tiles/$layerId/{z}/{x}/{y}.png"

    /** Uploads heard positions; the count the server stored. */
    override suspend fun uploadSightings(sightings: List<Sighting>): Int = call(HttpMethod.Post, "/api/sightings") {
        // Each sighting becomes one object in the "sightings" array, so an empty list sends an
        // empty array.
        jsonBody(buildJsonObject {
            putJsonArray("sightings") {
                for (s in sightings) addJsonObject {
                    put("node_id", s.nodeId); put("ts", s.timestamp); put("lat", s.lat); put("lon", s.lon)
                    put("alt", s.altM); put("speed_kmh", s.speedKmh); put("course_deg", s.courseDeg); put("sats", s.sats)
                    put("battery_pct", s.batteryPercent); put("voltage", s.volts); put("charging", s.charging)
                    put("snr", s.snr); put("hops", s.hops); put("packet_id", s.packetId); put("lauma", s.lauma)
                    put("channel", s.channel); put("range_m", s.rangeM)
                }
            }
        })
    }.body<SightingResultDto>().stored

    /** True when the server took the report, false when it declined it (a 4xx other than 401). */
    override suspend fun uploadCrash(report: CrashReport): Boolean = try {
        // The response is not read; reaching this line at all means a success status.
        call(HttpMethod.Post, "/api/crashes") { jsonBody(report) }
        true
    } catch (e: ApiException) {
        // The Unauthorized check comes first, so a 401 is thrown again and is not treated as a
        // declined report. A 500 is also thrown again, while a 400 or 422 returns false.
        if (e is Unauthorized || e.status !in 400..499) throw e
        false
    }

    fun close() = http.close()

    /**
     * Because T is reified, setBody keeps the static type, so the content negotiation serializer
     * handles a JsonObject as well as a CrashReport.
     */
    private inline fun <reified T> HttpRequestBuilder.jsonBody(body: T) {
        contentType(ContentType.Application.Json)
        setBody(body)
    }

    private suspend fun call(method: HttpMethod, path: String, setup: HttpRequestBuilder.() -> Unit = {}): HttpResponse {
        val response = try {
            // The token is read for each request, so a token saved by login applies from the next
            // call on. When the store holds null, no Authorization header is sent.
            http.request(base + path) {
                this.method = method
                tokens.token()?.let { bearerAuth(it) }
                // The setup block runs after the method and auth are set, so it adds the body and
                // parameters on top of them.
                setup()
            }
        } catch (e: IOException) {
            // Only an IOException becomes Offline; the message falls back to "server unreachable"
            // when the exception has no message.
            throw Offline(e.message ?: "server unreachable")
        }
        // A 401 is caught before the general failure branch, so its body is never read.
        if (response.status == HttpStatusCode.Unauthorized) throw Unauthorized()
        if (!response.status.isSuccess()) {
            // If the body is not the error JSON, for example an HTML page, runCatching leaves
            // detail null. The message then falls back to the status description, such as "Not
            // Found" for a 404, and the code stays null.
            val detail = runCatching { json.decodeFromString<ErrorDetailDto>(response.bodyAsText()) }.getOrNull()
            throw ApiException(response.status.value, detail?.code, detail?.message ?: response.status.description)
        }
        // A success response is returned unread; callers decode it with body().
        return response
    }
}
