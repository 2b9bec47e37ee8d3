/*
 * Each test calls rig() to put the simulated boards behind Bluetooth and build the session with
 * its three mesh jobs, then waits for LinkState.Ready. It then makes a board act, by restarting
 * it, airing position reports, telemetry or texts, or refusing configs. Results are read back from
 * PositionDb, MessageDb, ConfigQueue, the recorder's contacts or the session's state flow. All
 * jobs run in backgroundScope, so they end with the test, and waits use the state flows instead of
 * sleeps.
 */
package net.torveto.lauma.ble

import android.Manifest
import android.app.Application
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.runTest
import net.torveto.lauma.data.ConfigQueue
import net.torveto.lauma.data.MessageDb
import net.torveto.lauma.data.PositionDb
import net.torveto.lauma.data.SessionStore
import net.torveto.lauma.data.platformAes
import net.torveto.lauma.domain.LatLon
import net.torveto.lauma.domain.MessageOrigin
import net.torveto.lauma.domain.PendingConfig
import net.torveto.lauma.domain.Whereabouts
import net.torveto.lauma.domain.mesh.ChannelKey
import net.torveto.lauma.domain.mesh.LinkState
import net.torveto.lauma.domain.mesh.LoraSetting
import net.torveto.lauma.domain.mesh.Radio
import net.torveto.lauma.domain.mesh.TrackerKey
import net.torveto.lauma.domain.nowSeconds
import net.torveto.lauma.domain.radio.LoraOutcome
import net.torveto.lauma.domain.radio.MeshConfig
import net.torveto.lauma.domain.radio.MeshMessages
import net.torveto.lauma.domain.radio.MeshPositions
import net.torveto.lauma.domain.radio.RadioSendError
import net.torveto.lauma.domain.radio.RadioSession
import net.torveto.lauma.domain.radio.WifiOutcome
import net.torveto.lauma.domain.radio.applyLoraProfile
import net.torveto.lauma.domain.radio.isCloudNodeName
import net.torveto.lauma.domain.radio.programChannels
import net.torveto.lauma.domain.radio.sendText
import net.torveto.lauma.domain.radio.setWifi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.keystore.SoftKeyStore
import stubs.radio.BleRadios
import stubs.radio.MeshRadio
import stubs.radio.PairingRadios

/**
 * The radio jobs through RadioSession, AndroidRadioTransport and MeshBleLink, against the simulated
 * boards of stubs/radio behind Robolectric's Bluetooth. Wired as LaumaApplication wires them, on the
 * test's scheduler, so the session's back-offs and timeouts pass in virtual time.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [PairingRadios::class])
class RadioJobsTest {
    /**
     * The Robolectric application context that every store, transport and scanner here is built
     * on.
     */
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * The simulated boards. Index 0 is the usual board, index 1 keeps its region wrong, and index
     * 2 is a cloud node.
     */
    private val radios = MeshRadio.load()
    /**
     * The board most tests connect to. Its spec lists the nodes, channels, name and firmware that
     * the assertions compare against.
     */
    private val base = radios[0]

    @Before
    fun setUp() {
        // The key store stub goes in before any test builds a SessionStore.
        SoftKeyStore.install()
        // Scanning and connecting need these runtime permissions, so they are granted to the test
        // application.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    }

    /** The app's radio singletons, built and started as LaumaApplication does. */
    private inner class Rig(scope: CoroutineScope) {
        val store = SessionStore(app)
        /**
         * The SessionStore doubles as the session's clocks.
         */
        val session = RadioSession(AndroidRadioTransport(app), scope, clocks = store)
        val positions = PositionDb(app)
        val messages = MessageDb(app)
        /**
         * Loaded before MeshConfig starts, so rows already in the queue are visible to it.
         */
        val configs = ConfigQueue(app).also { it.load() }
        val here = Whereabouts()
        /**
         * Kept in a field because a test reads its contacts. The other two jobs are started in
         * init and never referenced again.
         */
        val recorder = MeshPositions(session, positions, here, scope).also { it.start() }

        init {
            // These jobs share the session's scope, so they are cancelled along with
            // backgroundScope.
            MeshMessages(session, messages, scope).start()
            MeshConfig(session, configs, store, platformAes, scope).start()
        }

        suspend fun connect(radio: MeshRadio): Radio {
            session.connect(radio.spec.address)
            // connect() does not wait for the link. This waits on the state flow for the first
            // Ready state and skips any Failed states the session retries past.
            return (session.state.first { it is LinkState.Ready } as LinkState.Ready).radio
        }

        /**
         * The cast throws unless the link is Ready at that moment, so call this only right after a
         * connect or an operation that ends Ready.
         */
        fun ready() = (session.state.value as LinkState.Ready).radio
    }

    /**
     * backgroundScope is cancelled when runTest finishes, so the session's endless loops do not
     * keep the test waiting.
     */
    private fun TestScope.rig(paired: Boolean = true): Rig {
        // With paired = false the boards start unbonded, so connecting has to pass through
        // Pairing.
        BleRadios.install(app, radios, paired)
        return Rig(backgroundScope)
    }

    @Test
    fun scansPairsConnectsAndDisconnects() = runTest {
        val rig = rig(paired = false)
        val scanner = RadioScanner(app)
        // Each emission is the current list of boards. This waits until the base board appears in
        // one.
        val seen = scanner.scan().first { list -> list.any { it.address == base.spec.address } }
        assertEquals(base.spec.name, seen.first { it.address == base.spec.address }.name)

        val states = mutableListOf<LinkState>()
        // An unconfined collector on the test scheduler records each state as it is set, so the
        // brief states during connect are captured.
        backgroundScope.launch(UnconfinedTestDispatcher(testScheduler)) { rig.session.state.collect { states += it } }
        val radio = rig.connect(base)
        // dropWhile removes whatever came before Pairing, such as the initial Idle.
        assertEquals(
            listOf(LinkState.Pairing, LinkState.Connecting, LinkState.Handshaking, LinkState.Ready(radio)),
            states.dropWhile { it != LinkState.Pairing },
        )
        assertEquals(base.spec.name, radio.name)
        assertEquals(base.spec.node, radio.nodeNum)
        assertEquals(base.spec.firmware, radio.firmwareVersion)
        assertEquals(3, radio.lora?.region)
        // Disabled slots are filtered out. The primary channel has an empty name.
        assertEquals(listOf("", "Hunt"), radio.channels.filter { !it.disabled }.map { it.name })
        // Connecting to an unpaired board leaves it bonded.
        assertTrue(scanner.bonded().any { it.address == base.spec.address })

        // stop() reaches Idle before returning and unlinks the board.
        rig.session.stop()
        assertEquals(LinkState.Idle, rig.session.state.value)
        assertFalse(base.linked)
    }

    @Test
    fun reconnectsAfterTheRadioRestarts() = runTest {
        val rig = rig()
        rig.connect(base)
        base.restart()
        // The restart drops the link, and the first state after Ready is Failed. The session then
        // reconnects on its own, with its back-off passing in virtual time.
        assertTrue(rig.session.state.first { it !is LinkState.Ready } is LinkState.Failed)
        rig.session.state.first { it is LinkState.Ready }
        assertTrue(base.linked)
    }

    @Test
    fun recordsHeardPositionsContactsAndRanges() = runTest {
        val rig = rig()
        rig.connect(base)
        // The first node is a relay and the second is a tracker that sends position reports.
        val (relay, rex) = base.spec.nodes
        // Sets our own position, which is the point ranges are measured from.
        rig.here.sighted(LatLon(68.5, 27.5))
        base.posrep(rex.node, 68.51, 27.5, altM = 240, battery = 81, volts = 3.95, slot = 1)
        base.telemetry(relay.node, 57, 3.71f)
        base.position(relay.node, 68.6, 27.4, altM = 310)

        val latest = rig.positions.latest().first { it.keys.containsAll(listOf(rex.node, relay.node)) }
        latest.getValue(rex.node).let {
            assertTrue(it.lauma)
            assertEquals(68.51, it.lat, 1e-6)
            assertEquals(81, it.batteryPercent)
            assertEquals("Hunt", it.channel)
            // Worked number: the report sits 0.01° north of our 68.5, which is about 1112 m, with
            // 2 m of tolerance.
            assertEquals(1112.0, it.rangeM!!.toDouble(), 2.0)
        }
        latest.getValue(relay.node).let {
            assertFalse(it.lauma)
            assertEquals(310, it.altM)
            assertEquals(null, it.rangeM) // heard through a relay: no range
        }
        // The relay's battery comes from the telemetry packet and appears in contacts, not in the
        // stored positions.
        assertEquals(57, rig.recorder.contacts.value.getValue(relay.node).battery?.percent)
        assertEquals(true, rig.recorder.contacts.value.getValue(rex.node).hasFix)
    }

    @Test
    fun recordsHeardTextsAndSendsOnHeldChannels() = runTest {
        val rig = rig()
        rig.connect(base)
        val relay = base.spec.nodes[0]
        base.text(relay.node, 1, "Moose at the river")
        // Waits for the first non-empty feed. single() fails if the text was recorded twice.
        val heard = rig.messages.recent().first { it.isNotEmpty() }.single()
        assertEquals("Moose at the river", heard.text)
        assertEquals("Hunt", heard.channel)
        assertEquals(relay.name, heard.sender)
        assertEquals(MessageOrigin.MESH, heard.origin)

        // "Hunt" is held on the board, so the text is aired on its slot.
        val sent = rig.session.sendText("Hunt", "anna", "On my way")
        val aired = base.aired.single()
        assertEquals(1, aired.slot)
        // The aired payload is the user name and text joined with ": ".
        assertEquals("anna: On my way", aired.payload.decodeToString())
        // The returned message names the radio as sender, not the user.
        assertEquals(base.spec.name, sent.sender)

        // "Camp" is not on the board, so the send is refused with NO_CHANNEL.
        val refused = runCatching { rig.session.sendText("Camp", "anna", "Hello?") }.exceptionOrNull()
        assertEquals(RadioSendError.Reason.NO_CHANNEL, (refused as RadioSendError).reason)
    }

    @Test
    fun appliesTheLoraProfileAndKeepsWhatItDoesNotManage() = runTest {
        val rig = rig()
        // The board starts on a preset. Applying the profile switches that off and sets hop limit
        // and transmit power.
        assertEquals(true, rig.connect(base).lora?.usePreset)
        assertEquals(LoraOutcome.Applied, rig.session.applyLoraProfile())
        val lora = rig.ready().lora!!
        assertEquals(false, lora.usePreset)
        assertEquals(3, lora.hopLimit)
        assertEquals(27, lora.txPower)
    }

    @Test
    fun reportsSettingsARadioKeepsWrong() = runTest {
        val rig = rig()
        rig.connect(radios[1])
        val outcome = rig.session.applyLoraProfile()
        // Board 1 keeps its region wrong after the write, so the outcome lists only REGION. The
        // spread factor it reports is checked next.
        assertEquals(listOf(LoraSetting.REGION), (outcome as LoraOutcome.StillWrong).wrong)
        assertEquals(8, rig.ready().lora?.spreadFactor)
    }

    @Test
    fun programsChannelsAndReadsThemBack() = runTest {
        val rig = rig()
        rig.connect(base)
        // Hunt is already on with the same key, Camp is new, and the last name is rejected as too
        // long.
        val result = rig.session.programChannels(
            listOf(
                ChannelKey("Hunt", base.spec.channels[1].psk),
                ChannelKey("Camp", "t9OW5T6UZyPQl0gvNM1TRA=="),
                ChannelKey("Porokylä-itä", "AQ=="),
            ),
        )
        assertEquals(listOf("Camp"), result.written)
        assertEquals(listOf("Hunt"), result.alreadyOn)
        assertEquals(listOf("Porokylä-itä"), result.tooLong)
        assertTrue(result.unconfirmed.isEmpty())
        // Camp lands in slot 2, next to Hunt's slot 1.
        assertEquals("Camp", rig.ready().channels.single { it.index == 2 }.name)
        // A fresh handshake finds it on the board.
        rig.session.stop()
        assertEquals("Camp", rig.connect(base).channels.single { it.index == 2 }.name)
    }

    @Test
    fun writesTheCloudNodesWifi() = runTest {
        val rig = rig()
        val cloud = radios[2]
        // Board 2's name is recognised as a cloud node.
        assertTrue(isCloudNodeName(rig.connect(cloud).name))
        assertEquals(WifiOutcome.Written, rig.session.setWifi("Kota", "tulisija"))
        // Reads the radio from the Ready state, so the network values come from the session's view
        // and not from the write call.
        val back = (rig.session.state.first { it is LinkState.Ready } as LinkState.Ready).radio
        assertEquals("Kota", back.network?.ssid)
        assertEquals(true, back.network?.wifiEnabled)
    }

    @Test
    fun deliversQueuedConfigsOnPositionReportsAndRecordsTheOutcome() = runTest {
        val rig = rig()
        val (_, rex, mustikka) = base.spec.nodes
        // Tracker keys are set before connecting. Delivery to rex and mustikka needs them.
        rig.store.trackerKeys = listOf(rex, mustikka).map { TrackerKey(it.node, it.key!!) }
        rig.connect(base)
        // Queuing sends nothing by itself. The config goes out when the tracker's next position
        // report is heard.
        rig.configs.set(PendingConfig(rex.node, 120, gpsAlwaysOn = false, debug = false, askedAt = nowSeconds()))
        base.posrep(rex.node, 68.5, 27.5, slot = 1)
        // Waits until the queue row shows an acknowledgement after one attempt.
        val acked = rig.configs.pending.first { it[rex.node]?.ackedAt != null }.getValue(rex.node)
        assertEquals(1, acked.attempts)
        // applied records the interval the board accepted for each node.
        assertEquals(120, base.applied[rex.node])

        // Setting refuse makes the board reject the next config. The text recorded for it is
        // checked below.
        base.refuse = 9
        rig.configs.set(PendingConfig(mustikka.node, 300, gpsAlwaysOn = true, debug = false, askedAt = nowSeconds()))
        base.posrep(mustikka.node, 68.52, 27.48, slot = 1)
        val failed = rig.configs.pending.first { it[mustikka.node]?.lastError != null }.getValue(mustikka.node)
        assertEquals("radio refused: DUTY_CYCLE_LIMIT", failed.lastError)
        // The refused config was never applied on the board.
        assertEquals(null, base.applied[mustikka.node])
    }
}
