/*
 * Tests MapViewModel against a running CloudServer through a real LaumaClient over OkHttp, with
 * Robolectric-backed stores for the roster, positions, messages and queued configs. The radio is
 * played by the test: a LinkState flow it sets, a send lambda that records each message or throws
 * a chosen RadioSendError, and a MessageAlerts that records alerts. vm builds models and keeps
 * them so tearDown can close them. until spins the main looper, where the model's work runs, until
 * a condition yields a value. The tests cover refreshing and caching the roster, offline starts,
 * merging tracks, the config queue, sending with its failures, unread counts and a 401 logout.
 */
package net.torveto.lauma.vm

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import io.ktor.client.engine.okhttp.OkHttp
import java.net.ServerSocket
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import net.torveto.lauma.api.LaumaClient
import net.torveto.lauma.data.ConfigQueue
import net.torveto.lauma.data.MessageDb
import net.torveto.lauma.data.PositionDb
import net.torveto.lauma.data.RosterCache
import net.torveto.lauma.data.SessionStore
import net.torveto.lauma.domain.Message
import net.torveto.lauma.domain.MessageOrigin
import net.torveto.lauma.domain.Sighting
import net.torveto.lauma.domain.Whereabouts
import net.torveto.lauma.domain.mesh.LinkState
import net.torveto.lauma.domain.mesh.Radio
import net.torveto.lauma.domain.nowSeconds
import net.torveto.lauma.domain.radio.RadioSendError
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.cloud.CloudServer
import stubs.keystore.SoftKeyStore

/**
 * A plain Application, so the model gets only what vm wires in.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MapViewModelTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val server = CloudServer(port = 0)
    /**
     * setUp fills these after SoftKeyStore.install; the client and the model share this one
     * session.
     */
    private lateinit var session: SessionStore
    private lateinit var client: LaumaClient
    /**
     * Lazy, so each store is created on first use inside a test.
     */
    private val roster by lazy { RosterCache(context) }
    private val positions by lazy { PositionDb(context) }
    private val heard by lazy { MessageDb(context) }
    private val configs by lazy { ConfigQueue(context) }
    /**
     * Idle or Ready; the model may send by radio only while this is Ready.
     */
    private val radio = MutableStateFlow<LinkState>(LinkState.Idle)
    private val byRadio = mutableListOf<String>()
    /**
     * When set, the radio send below throws with this reason instead of sending.
     */
    private var radioRefuses: RadioSendError.Reason? = null
    /**
     * Each alert as its text and the unread count passed with it.
     */
    private val alerted = mutableListOf<Pair<String, Int>>()
    private var alertsSeen = 0
    private val vms = mutableListOf<MapViewModel>()
    /**
     * The node id that cloudConfig and select use for the device named Musti.
     */
    private val musti = 439041101L

    @Before fun setUp() {
        SoftKeyStore.install()
        session = SessionStore(context)
        client = LaumaClient(server.url, OkHttp.create(), session)
    }

    /**
     * Models are closed before the client and the server they talk to.
     */
    @After fun tearDown() { vms.forEach { it.close() }; client.close(); server.close() }

    private fun vm(cloud: LaumaClient? = client) = MapViewModel(
        cloud, session, roster, positions, heard, configs, MutableStateFlow(emptyMap()), MutableStateFlow(emptyMap()), radio,
        { channel, user, text ->
            radioRefuses?.let { throw RadioSendError(it) }
            byRadio += "$channel/$user/$text"
            // The fixed packet id and the RADIO origin let a test pick this reply out of the
            // message board.
            Message(nowSeconds(), text, channel, "radio", senderUser = user, origin = MessageOrigin.RADIO, packetId = 77)
        },
        object : MessageAlerts {
            override fun arrived(message: Message, unread: Int) { alerted += message.text to unread }
            override fun seen() { alertsSeen++ }
        },
        Whereabouts(),
    ).also { vms += it }

    /** Runs the main looper, where the model lives, until [value] gives non-null. */
    private fun <T : Any> until(value: () -> T?): T {
        // With 2000 rounds of idling plus a 5 ms sleep, a condition gets roughly ten seconds
        // before the test fails.
        repeat(2000) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            Thread.sleep(5)
        }
        // fail returns Unit as far as Kotlin can tell, so the throw is needed to satisfy the
        // return type T.
        fail("timed out"); throw IllegalStateException()
    }

    /**
     * Returns the logged-in account, which the 401 test saves into the roster.
     */
    private fun loggedIn() = runBlocking { client.login("aino", "kettu") }

    private fun sighting(nodeId: Long, ts: Long, packetId: Long, channel: String? = "Lauma") =
        Sighting(nodeId, ts, 66.52, 25.76, null, 3, null, 7, 70, null, false, 5.0, 0, packetId, true, channel)

    private fun MapViewModel.names() = state.value.devices.map { it.name }.toSet()

    /**
     * Expected names: the account's three devices plus !00001234, heard on Lauma; node 0x5678 on
     * Elsewhere is left out, and the roster cache keeps only the account's devices.
     */
    @Test fun `a refresh shows the account's devices and strangers heard on our channels, and keeps the roster`() {
        loggedIn()
        runBlocking {
            positions.record(sighting(0x1234, nowSeconds() - 60, 1))
            positions.record(sighting(0x5678, nowSeconds() - 60, 2, channel = "Elsewhere"))
        }
        val vm = vm()
        until { vm.names().takeIf { "Musti" in it } }
        assertEquals(setOf("Musti", "Poro 7", "Aino", "!00001234"), vm.names())
        assertEquals("aino", vm.state.value.account?.username)
        assertTrue(vm.state.value.cloudUp)
        assertEquals(setOf("Musti", "Poro 7", "Aino"), runBlocking { roster.load() }!!.devices.map { it.name }.toSet())
    }

    @Test fun `an offline start uses the cached roster, and a dead cloud keeps it`() {
        loggedIn()
        val (account, devices) = runBlocking { client.me() to client.devices() }
        runBlocking { roster.save(account, devices.filter { it.name == "Musti" }) }
        session.offline = true
        // The port is closed before the client is built, so every call from this client most
        // likely fails to connect.
        val dead = LaumaClient("http://127.0.0.1:${ServerSocket(0).use { it.localPort }}", OkHttp.create(), session)
        val vm = vm(dead)
        until { vm.names().takeIf { it.isNotEmpty() } }
        assertEquals(setOf("Musti"), vm.names())
        // Starting offline from the cache must show both flags.
        assertTrue(vm.state.value.offline && vm.state.value.staleWarning)
        vm.setOffline(false)
        // Going online only reaches the dead client: cloudUp turns false while the cached device
        // list stays.
        until { vm.state.value.takeIf { !it.cloudUp } }
        assertEquals(setOf("Musti"), vm.names())
        dead.close()
    }

    @Test fun `selecting merges the cloud track with positions heard here and extends it`() {
        loggedIn()
        val heardAt = nowSeconds() - 100
        runBlocking { positions.record(sighting(musti, heardAt, 1)) }
        val vm = vm()
        until { vm.names().takeIf { "Musti" in it } }
        vm.select(musti)
        // Five points, one of them the sighting recorded here, sorted by timestamp.
        val track = until { vm.state.value.track.takeIf { it.size == 5 } }
        assertEquals(track.sortedBy { it.timestamp }, track)
        assertTrue(track.any { it.timestamp == heardAt })
        runBlocking { positions.record(sighting(musti, heardAt + 50, 2)) }
        // A later sighting joins the selected track as its newest, sixth point.
        assertEquals(heardAt + 50, until { vm.state.value.track.takeIf { it.size == 6 } }.last().timestamp)
    }

    private fun cloudConfig() = runBlocking { client.devices() }.first { it.nodeId == musti }.config!!

    @Test fun `a config change reaches the cloud and the radio queue, offline ones later, and the radio's ack is reported`() {
        loggedIn()
        val vm = vm()
        until { vm.names().takeIf { "Musti" in it } }
        vm.setInterval(musti, 600)
        // Checked without waiting, so setInterval must queue the change before returning.
        assertEquals(600, configs.pending.value.getValue(musti).intervalS)
        until { cloudConfig().takeIf { it.intervalS == 600 } }

        vm.setOffline(true)
        vm.setDebug(musti, true)
        // While offline the debug change merges into the queued row beside the earlier interval
        // and stays off the cloud until setOffline(false).
        assertEquals(600 to true, configs.pending.value.getValue(musti).let { it.intervalS to it.debug })
        assertFalse(cloudConfig().debug)
        vm.setOffline(false)
        until { cloudConfig().takeIf { it.debug } }

        // The radio delivers it and the tracker acks; the refreshes mirror, report and then drop it.
        val row = configs.pending.value.getValue(musti)
        // Marks the queued row as sent and then acked, as if the radio had delivered it.
        configs.replace(row.sent(nowSeconds(), 5).acked(nowSeconds()))
        // Three refreshes in turn: the first mirrors the ack, the second makes the cloud config
        // synced, and the third drops the row from the queue.
        runBlocking { vm.refresh() }
        assertTrue(configs.pending.value.getValue(musti).mirrored)
        runBlocking { vm.refresh() }
        until { cloudConfig().takeIf { it.synced } }
        runBlocking { vm.refresh() }
        assertTrue(configs.pending.value.isEmpty())
    }

    @Test fun `a send goes by cloud, or by radio offline, and failures are mapped`() {
        loggedIn()
        val vm = vm()
        until { vm.state.value.takeIf { it.msgChannel == "Lauma" && it.canSend } }
        vm.send("hello")
        until { vm.state.value.takeIf { it.sent == 1 } }
        assertEquals("hello", runBlocking { client.messages(1, 50) }.last().text)
        vm.send("x".repeat(200))
        // A 200-character text is refused by the server, and its code and message are passed on
        // unchanged in SendFailure.Refused.
        assertEquals(SendFailure.Refused("too_long", "message too long"), until { vm.state.value.sendFailure })

        // Only with a Ready radio and the model offline does a send go through the radio lambda.
        radio.value = LinkState.Ready(Radio(1, "radio", null, null, null, null, emptyList()))
        vm.setOffline(true)
        vm.send("by radio")
        until { vm.state.value.takeIf { it.sent == 2 } }
        assertEquals(listOf("Lauma/aino/by radio"), byRadio)
        until { vm.state.value.messages.firstOrNull { it.text == "by radio" && it.origin == MessageOrigin.RADIO } }
        radioRefuses = RadioSendError.Reason.NO_CHANNEL
        // A NO_CHANNEL refusal from the radio becomes SendFailure.NoChannel.
        vm.send("again")
        assertEquals(SendFailure.NoChannel, until { vm.state.value.sendFailure })
        radio.value = LinkState.Idle
        vm.send("again")
        // Offline with no radio ready there is no way to send; the filter skips the NoChannel
        // still in state from the previous send.
        assertEquals(SendFailure.Nowhere, until { vm.state.value.sendFailure?.takeIf { it != SendFailure.NoChannel } })
    }

    @Test fun `texts heard by the radio join the cloud's, count as unread and alert until the sheet is read`() {
        loggedIn()
        val vm = vm()
        until { vm.state.value.takeIf { it.messages.size == 2 } }
        // Of the two on the board, aino's own does not count.
        assertEquals(1, vm.state.value.unreadMessages)
        // A message recorded in the message store must join the two from the cloud without a
        // refresh call.
        runBlocking { heard.record(Message(nowSeconds(), "Hei", "Lauma", "!0000abcd", nodeId = 0xabcd, packetId = 9001, heardHere = true)) }
        until { vm.state.value.takeIf { it.messages.size == 3 } }
        assertEquals(2, vm.state.value.unreadMessages)
        // A single alert, carrying the new unread count of 2.
        assertEquals(listOf("Hei" to 2), alerted)
        vm.readingMessages(true)
        // Opening the sheet zeroes the unread count and reports seen exactly once.
        assertEquals(0 to 1, vm.state.value.unreadMessages to alertsSeen)
        vm.readingMessages(false)
        // A new model over the same stores starts with nothing unread, so what was read is stored
        // outside the model.
        assertEquals(0, vm().let { again -> until { again.state.value.takeIf { it.messages.size == 3 } }.unreadMessages })
    }

    @Test fun `a 401 ends the session`() {
        val account = loggedIn()
        runBlocking { roster.save(account, emptyList()) }
        // Replaces the valid token with one the server rejects, so the model's first call gets a
        // 401.
        session.save("expired")
        val vm = vm()
        until { vm.loggedOut.value.takeIf { it } }
        assertNull(session.token())
        // The 401 must clear both the token and the cached roster.
        assertNull(runBlocking { roster.load() })
    }
}
