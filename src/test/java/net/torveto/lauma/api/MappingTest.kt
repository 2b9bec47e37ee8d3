package net.torveto.lauma.api

import kotlinx.serialization.json.Json
import net.torveto.lauma.domain.Battery
import net.torveto.lauma.domain.DeviceKind
import net.torveto.lauma.domain.InfraStatus
import net.torveto.lauma.domain.LatLon
import net.torveto.lauma.domain.MessageOrigin
import net.torveto.lauma.domain.SyncState
import net.torveto.lauma.domain.TileLayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class MappingTest {
    /**
     * ignoreUnknownKeys lets payloads carry keys that no DTO declares, such as "extra" below.
     * Without it, decoding would throw.
     */
    private val json = Json { ignoreUnknownKeys = true }

    @Test
    fun meMapsWithItsFallbacks() {
        val me = json.decodeFromString(MeDto.serializer(), """{"id":3,"username":"ann","role":"admin",
            "channels":["alpha","beta"],"shared_channels":[{"id":9,"name":"alpha","description":"camp"}],
            "base":{"lat":65.0,"lon":25.5},"default_layer":"topo","extra":1,
            "tile_layers":[{"id":"topo","label":"Topo","max_zoom":17}]}""").toDomain()
        // The "channels" array becomes trackedChannels in the same order. The "shared_channels"
        // objects map separately into sharedChannels.
        assertEquals(listOf("alpha", "beta"), me.trackedChannels)
        // The payload has no message size field, so 200 comes from the mapping's fallback.
        assertEquals(200, me.messageMaxBytes)
        assertEquals(LatLon(65.0, 25.5), me.base)
        // The tile layer payload gives no value for the fourth TileLayer field, so it maps to an
        // empty string.
        assertEquals(listOf(TileLayer("topo", "Topo", 17, "")), me.tileLayers)
        assertEquals("camp", me.sharedChannels.single().description)
    }

    @Test
    fun devicesMapWithPositionBatteryAndConfig() {
        val dto = json.decodeFromString(DevicesDto.serializer(), """{"now":1000,"devices":[
            {"node_id":7,"hex":"!00000007","name":"Rex","kind":"dog","adopted":true,"is_lauma":true,"last_seen":990,
             "hops":2,"loss_pct":12.5,"fix":false,
             "position":{"lat":65.1,"lon":25.2,"alt":120.0,"ts":990,"age_s":10,"speed_kmh":3.5,"stale":false},
             "battery":{"pct":81,"voltage":3.9,"charging":true},
             "config":{"node_id":7,"interval_s":300,"debug":true,"attempts":2,"max_attempts":20,"last_try_age_s":30}},
            {"node_id":8,"name":"Ghost","kind":"Dog"}]}""")
        // The second device sends only node_id, name and kind, which tests how the mapping handles
        // every optional field being absent.
        val (rex, ghost) = dto.devices.map { it.toDomain() }
        assertEquals(DeviceKind.DOG, rex.kind)
        // No colour appears in the payload, so the mapping supplies it.
        assertEquals("#3f7fb5", rex.colour)
        assertEquals(LatLon(65.1, 25.2), rex.position!!.latLon)
        assertEquals(990L to 10L, rex.position!!.timestamp to rex.position!!.ageS)
        assertEquals(Battery(81, 3.9, true), rex.battery)
        assertEquals(12.5, rex.lossPercent!!, 0.0)
        // noFix mirrors "fix":false.
        assertEquals(true, rex.noFix && rex.isConfigurable)
        // The config payload carries no state field, so the mapping derives WAITING from the other
        // config values.
        assertEquals(SyncState.WAITING, rex.config!!.state)
        assertEquals(300, rex.config!!.intervalS)
        // The capitalised "Dog" does not match DOG, so the kind falls back to NODE.
        assertEquals(DeviceKind.NODE, ghost.kind)
        assertNull(ghost.position)
    }

    @Test
    fun messagesInfraAndMeshMap() {
        val msgs = json.decodeFromString(MessagesDto.serializer(), """{"messages":[
            {"ts":5,"text":"hi","channel":"alpha","node_id":7,"sender":"Ann","sender_user":"ann","origin":"radio","packet_id":44},
            {"ts":6,"text":"x"}]}""")
        val (hi, bare) = msgs.messages.map { it.toDomain() }
        assertEquals(5L to MessageOrigin.RADIO, hi.timestamp to hi.origin)
        // The key is built from packet_id 44.
        assertEquals("p:44", hi.key)
        // isMine is checked against the sender_user value "ann".
        assertEquals(true, hi.isMine("ann"))
        // A message with no "origin" maps to MESH.
        assertEquals(MessageOrigin.MESH, bare.origin)

        val infra = json.decodeFromString(InfraDto.serializer(),
            """{"node_id":9,"node_hex":"!00000009","name":"Hill","status":"late","battery_pct":55,"lat":65.0}""").toDomain()
        assertEquals(InfraStatus.LATE, infra.status)
        assertEquals(55, infra.batteryPercent)
        // The payload has a lat but no lon, so no latLon is built.
        assertNull(infra.latLon)

        val mesh = json.decodeFromString(MeshDto.serializer(),
            """{"now":1,"positions_cloud":12,"positions_window_min":60,"infra_online":2,"infra_total":3}""").toDomain()
        // positions_cloud and positions_window_min land in cloudPositions and positionWindowMin.
        assertEquals(12 to 60, mesh.cloudPositions to mesh.positionWindowMin)
        assertEquals(2 to 3, mesh.up to mesh.total)

        val point = json.decodeFromString(TrackPointDto.serializer(), """{"ts":3,"lat":1.5,"lon":2.5}""").toDomain()
        assertEquals(LatLon(1.5, 2.5) to 3L, point.latLon to point.timestamp)
    }
}
