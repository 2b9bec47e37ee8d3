package net.torveto.lauma.api

import io.ktor.client.engine.okhttp.OkHttp
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import kotlinx.coroutines.runBlocking
import net.torveto.lauma.domain.DeviceKind
import net.torveto.lauma.domain.InfraStatus
import net.torveto.lauma.domain.Sighting
import net.torveto.lauma.domain.SyncState
import net.torveto.lauma.domain.diag.CrashReport
import net.torveto.lauma.domain.mesh.TrackerKey
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import stubs.cloud.CloudServer

class LaumaClientTest {
    private val server = CloudServer(port = 0)
    private val tokens = InMemoryTokenStore()
    private val client = LaumaClient(server.url, OkHttp.create(), tokens)

    @After fun tearDown() { client.close(); server.close() }

    private fun loggedIn(block: suspend () -> Unit) = runBlocking { client.login("aino", "kettu"); block() }

    private suspend fun refused(block: suspend () -> Unit): ApiException {
        try { block() } catch (e: ApiException) { return e }
        fail("no ApiException"); throw IllegalStateException()
    }

    @Test fun `login keeps the token and returns the account, wrong and unconfirmed are refused`() = runBlocking {
        assertTrue(refused { client.login("aino", "wrong") } is Unauthorized)
        assertNull(tokens.token())
        val unconfirmed = refused { client.login("pekka", "poro") }
        assertEquals(403 to "unconfirmed", unconfirmed.status to unconfirmed.code)
        val account = client.login("aino", "kettu")
        assertNotNull(tokens.token())
        assertEquals("aino", account.username)
        assertEquals(listOf("Lauma"), account.sharedChannels.map { it.name })
        assertEquals(listOf("topo", "aerial"), account.tileLayers.map { it.id })
        assertEquals(account, client.me())
    }

    @Test fun `a 401 on any call is Unauthorized, a dead server is Offline`() = runBlocking {
        tokens.save("stale")
        assertTrue(refused { client.devices() } is Unauthorized)
        val port = ServerSocket(0).use { it.localPort }
        val dead = LaumaClient("http://127.0.0.1:$port", OkHttp.create(), tokens)
        assertTrue(refused { dead.me() } is Offline)
        dead.close()
    }

    @Test fun `devices, mesh and messages of the account's channels`() = loggedIn {
        val devices = client.devices().associateBy { it.name }
        assertEquals(setOf("Musti", "Poro 7", "Aino"), devices.keys)
        val musti = devices.getValue("Musti")
        assertEquals(DeviceKind.DOG, musti.kind)
        assertEquals(66.5163, musti.position!!.latLon.lat, 1e-9)
        assertEquals(78, musti.battery!!.percent)
        assertEquals(120, musti.config!!.intervalS)
        val mesh = client.mesh()
        assertEquals(2 to 1, mesh.infraTotal to mesh.infraOnline)
        assertTrue(mesh.cloudLink)
        assertEquals(listOf("Seen, following."), client.messages(24, 1).map { it.text })
    }

    @Test fun `sending a message stores it, refusals carry their code`() = loggedIn {
        val sent = client.sendMessage("Lauma", "hello")
        assertEquals("aino" to "Lauma", sent.senderUser to sent.channel)
        assertEquals(sent.text, client.messages(1, 50).last().text)
        val codes = listOf(
            refused { client.sendMessage("Lauma", "x".repeat(200)) },
            refused { client.sendMessage("Metsa", "hi") },
            refused { client.sendMessage("Other", "hi") },
            refused { client.sendMessage("Lauma", " ") },
        ).map { it.status to it.code }
        assertEquals(listOf(400 to "too_long", 403 to "channel_not_shared", 403 to "channel_not_yours", 400 to "empty"), codes)
        repeat(5) { client.sendMessage("Lauma", "m$it") }
        val limited = refused { client.sendMessage("Lauma", "one too many") }
        assertEquals(429 to "rate_limited", limited.status to limited.code)
    }

    @Test fun `a track within the hours asked`() = loggedIn {
        val musti = client.devices().first { it.name == "Musti" }
        assertEquals(4, client.track(musti.nodeId, 24).size)
        val last = client.track(musti.nodeId, 1)
        assertEquals(2, last.size)
        assertTrue(last.zipWithNext().all { (a, b) -> a.timestamp < b.timestamp })
        assertEquals(404, refused { client.track(1L, 24) }.status)
    }

    @Test fun `config changes wait for the tracker's ack`() = loggedIn {
        val id = client.devices().first { it.name == "Musti" }.nodeId
        val queued = client.setInterval(id, 60)
        assertEquals(60 to SyncState.QUEUED, queued.intervalS to queued.state)
        assertTrue(client.setDebug(id, true).debug)
        assertFalse(client.ackConfig(id, 60, false, false, 1000L).synced)
        val acked = client.ackConfig(id, 60, false, true, System.currentTimeMillis() / 1000)
        assertEquals(SyncState.CONFIRMED, acked.state)
        assertEquals(SyncState.CONFIRMED, client.devices().first { it.nodeId == id }.config!!.state)
        assertEquals("bad_interval", refused { client.setInterval(id, 1) }.code)
        val person = client.devices().first { it.name == "Aino" }.nodeId
        assertEquals(409, refused { client.setDebug(person, true) }.status)
    }

    @Test fun `adopting a code puts the tracker on the channel with its key`() = loggedIn {
        assertEquals(listOf("Lauma"), client.adoptChannels())
        assertEquals(403, refused { client.adopt("7K3M9QXA2B4CD5E6", "Rekku", "Metsa") }.status)
        val r = client.adopt("7k3m9qxa2b4cd5e6", "Rekku", "Lauma")
        assertEquals("Rekku" to "Lauma", r.name to r.channel)
        val rekku = client.devices().single { it.nodeId == r.nodeId }
        assertTrue(rekku.adopted)
        assertTrue(TrackerKey(r.nodeId!!, "ffeeddccbbaa99887766") in client.trackerKeys())
        assertEquals(404, refused { client.adopt("0000-0000-0000-0000", "", "Lauma") }.status)
        assertEquals(409, refused { client.adopt("7K3M-9QXA-2B4C-D5E6", "", "Lauma") }.status)
        repeat(3) { refused { client.adopt("bad", "", "Lauma") } }
        assertEquals(429, refused { client.adopt("bad", "", "Lauma") }.status)
    }

    @Test fun `infrastructure list, add by hex and remove`() = loggedIn {
        val listed = client.infra().associate { it.name to it.status }
        assertEquals(mapOf("Tunturi relay" to InfraStatus.ONLINE, "Joki gateway" to InfraStatus.OFFLINE), listed)
        val added = client.addInfra("!708192A3")
        assertEquals("Kota repeater" to InfraStatus.LATE, added.name to added.status)
        assertEquals(409, refused { client.addInfra("!708192a3") }.status)
        assertEquals(404, refused { client.addInfra("!00000001") }.status)
        client.removeInfra(added.nodeId)
        assertEquals(2, client.infra().size)
    }

    @Test fun `channel keys of the account's channels`() = loggedIn {
        val keys = client.channelKeys()
        assertEquals(listOf("Lauma", "Metsa"), keys.map { it.name })
        assertEquals(16, keys.first().psk()!!.size)
        assertEquals(listOf(439041101L, 725372254L), client.trackerKeys().map { it.nodeId })
    }

    @Test fun `sightings are stored once and extend the device, crash reports are kept or declined`() = loggedIn {
        val id = client.devices().first { it.name == "Musti" }.nodeId
        val now = System.currentTimeMillis() / 1000
        val heard = listOf(
            Sighting(id, now, 66.52, 25.76, null, 5, null, 7, 55, 3.8, false, 6.0, 1, 900L, true, "Lauma"),
            Sighting(99L, now, 66.0, 25.0, null, null, null, null, null, null, false, null, null, 901L, false),
        )
        assertEquals(2, client.uploadSightings(heard))
        assertEquals(0, client.uploadSightings(heard))
        val musti = client.devices().first { it.nodeId == id }
        assertEquals(now to 55, musti.position!!.timestamp to musti.battery!!.percent)
        assertEquals(5, client.track(id, 24).size)
        val report = CrashReport("r1", now, "android", os = "15", device = "test", kind = "jvm", name = "E", message = "m", stack = listOf("a"))
        assertTrue(client.uploadCrash(report))
        assertFalse(client.uploadCrash(report.copy(id = " ")))
        assertEquals(setOf("r1"), server.crashes.keys)
    }

    @Test fun `the tile template points at the cloud's tiles of the layer`() {
        val url = client.tileTemplate("topo").replace("{z}", "3").replace("{x}", "4").replace("{y}", "2")
        assertEquals("image/png", URL(url).openConnection().contentType)
        assertEquals(404, (URL(url.replace("/3/", "/17/")).openConnection() as HttpURLConnection).responseCode)
    }
}
