package net.torveto.lauma.ui

import android.Manifest
import android.app.NotificationManager
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import net.torveto.lauma.LaumaApplication
import net.torveto.lauma.MainActivity
import net.torveto.lauma.R
import net.torveto.lauma.domain.MessageOrigin
import net.torveto.lauma.domain.mesh.LinkState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.radio.BleRadios
import stubs.radio.MeshRadio
import stubs.radio.NodeSpec
import stubs.radio.SlotSpec

/**
 * Jobs 7, 8, 16 and 17 from the map screen, logged in to the cloud service's stand-in, with a
 * simulated radio that also hears the account's tracker Musti (its adoption key as the cloud holds it).
 */
@RunWith(RobolectricTestRunner::class)
class SheetJobsTest {
    private val app get() = ApplicationProvider.getApplicationContext<LaumaApplication>()
    private val host = LoggedIn {
        shadowOf(app).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS,
        )
    }
    private val cloud get() = host.cloud
    private val ui = createAndroidComposeRule<MainActivity>()

    @get:Rule val rules: RuleChain = RuleChain.outerRule(host).around(ui)

    private val musti = 439041101L
    private val board = MeshRadio.load()[0].let { base ->
        MeshRadio(
            base.spec.copy(
                channels = base.spec.channels + SlotSpec(2, 2, "Lauma", "q83vEjRWeJCrze8SNFZ4kA=="),
                nodes = base.spec.nodes + NodeSpec(musti, "Musti", "MUST", battery = 70, slot = 2, key = "00112233445566778899"),
            ),
        )
    }

    private fun t(id: Int, vararg args: Any) = ui.activity.getString(id, *args)

    private fun shows(text: String, substring: Boolean = false) =
        ui.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    private fun await(text: String, substring: Boolean = false, ms: Long = WAIT_MS) = ui.waitUntil(ms) { shows(text, substring) }

    private fun prefix(id: Int) = t(id, "\u0000").substringBefore('\u0000')

    /** Waits for [done], running the main looper (where the app's model lives) in between. */
    private fun until(done: () -> Boolean) = ui.waitUntil(WAIT_MS) { ui.waitForIdle(); done() }

    @OptIn(DelicateCoroutinesApi::class)
    private fun connectRadio() {
        BleRadios.install(app, listOf(board))
        GlobalScope.launch { app.radio.connect(board.spec.address) }
        until { app.radio.state.value is LinkState.Ready }
    }

    private fun menu(item: String) {
        ui.onNodeWithContentDescription(t(R.string.map_menu)).performClick()
        ui.onNodeWithText(item).performClick()
    }

    private fun heardMusti(seq: Int) = board.posrep(musti, 66.52, 25.76, battery = 70, seq = seq, slot = 2)

    private fun cloudConfig() = runBlocking { app.client.devices() }.first { it.nodeId == musti }.config!!

    @Test
    fun trackerConfigGoesToTheCloudAndByRadioToTheTrackerWhoseAckIsReported() {
        await("Musti")
        connectRadio()
        ui.onNodeWithText("Musti").performClick()
        ui.onNodeWithContentDescription(t(R.string.dev_settings)).performClick()
        ui.onNodeWithText("10 min").performScrollTo().performClick()
        val want = t(R.string.cfg_interval_want, "10 min")
        await(want + t(R.string.cfg_pending))
        until { cloudConfig().intervalS == 600 }

        // The radio refuses the first write: waiting, with the radio's reason.
        board.refuse = 9
        heardMusti(1)
        await(want + t(R.string.cfg_waiting, 1, 20), substring = true)
        assertTrue(shows("radio refused: DUTY_CYCLE_LIMIT"))

        // Debug on asks anew; the tracker opens the sealed config on its next report and acks it.
        board.refuse = 0
        ui.onNodeWithText(t(R.string.cfg_on)).performScrollTo().performClick()
        until { cloudConfig().debug }
        heardMusti(2)
        until { board.applied[musti] == 600 }
        await(want + prefix(R.string.cfg_confirmed), substring = true)
        // The refreshes report the ack to the cloud.
        until {
            ui.onNodeWithText("Musti").performTouchInput { swipeDown(centerY, centerY + 600f) }
            cloudConfig().synced
        }
    }

    @Test
    fun messagesByCloudAndByRadioWithUnreadAndNotification() {
        await("Musti")
        connectRadio()
        // The cloud's board holds one message from someone else; the radio hears a text on its Hunt channel.
        await("1")
        board.text(board.spec.nodes[0].node, 1, "Moose at the river")
        val notes = shadowOf(app.getSystemService(NotificationManager::class.java))
        until { notes.allNotifications.isNotEmpty() }
        assertEquals("Moose at the river", shadowOf(notes.allNotifications.single()).contentText)
        menu(t(R.string.msg_h) + " (2)")
        // Seen: the notification and the count go.
        until { notes.allNotifications.isEmpty() }
        assertFalse(shows(t(R.string.msg_h) + " (2)"))

        // Shared channels first, then those only heard.
        ui.onNodeWithText("Hunt").performClick()
        await("Moose at the river")
        assertTrue(shows(t(R.string.msg_read_only)))
        ui.onNodeWithText("Lauma").performClick()
        await("Musti is heading north.")

        val field = ui.onNodeWithText(t(R.string.msg_write))
        field.performTextInput("x".repeat(170))
        await(t(R.string.msg_left, 24))
        field.performTextReplacement("Heading to the river")
        ui.onNodeWithText(t(R.string.msg_send)).performClick()
        until { runBlocking { app.client.messages(1, 50) }.any { it.text == "Heading to the river" } }

        // The cloud goes down: the send fails for that, and the next goes by radio on the board's Lauma slot.
        cloud.close()
        ui.onNodeWithText(t(R.string.msg_write)).performTextInput("Wait for me")
        ui.onNodeWithText(t(R.string.msg_send)).performClick()
        await(t(R.string.err_offline))
        await(t(R.string.msg_by_radio))
        assertFalse(shows(t(R.string.msg_no_radio)))
        ui.onNodeWithText(t(R.string.msg_send)).performClick()
        until { board.aired.any { it.slot == 2 && it.payload.decodeToString() == "aino: Wait for me" } }
        // Kept among the texts the radio sent or heard.
        until { runBlocking { app.messages.recent().first() }.any { it.text == "Wait for me" && it.origin == MessageOrigin.RADIO } }
    }

    @Test
    fun devStatsSendsOwnTrackersHeardPositionsAndShowsTheState() {
        await("Musti")
        connectRadio()
        menu(t(R.string.dev_h))
        await(t(R.string.dev_never))

        // Switched off, nothing goes; switched on, Musti's heard position does (the relay's does not).
        ui.onAllNodes(isToggleable()).onFirst().performClick()
        assertFalse(app.session.devStats)
        heardMusti(1)
        board.position(board.spec.nodes[0].node, 68.55, 27.4)
        until { runBlocking { app.positions.unsent(10) }.size >= 2 }
        runBlocking { app.stats.pass() }
        assertTrue(cloud.sightings.isEmpty())
        ui.onAllNodes(isToggleable()).onFirst().performClick()
        runBlocking { app.stats.pass() }
        assertEquals(listOf(musti), cloud.sightings.map { it["node_id"].toString().toLong() })
        await(t(R.string.dev_sent, 1))
        await(prefix(R.string.dev_last), substring = true)

        // With the cloud gone the next timed pass fails: waiting and the error show.
        cloud.close()
        heardMusti(2)
        await(prefix(R.string.dev_error), substring = true, ms = 60_000L)
        assertTrue(shows(t(R.string.dev_waiting, 1)))
    }

    @Test
    fun crashIsSavedAndUploaded() {
        await("Musti")
        val error = IllegalStateException("boom")
        // The app's catcher saves it before handing it on.
        runCatching { Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), error) }
        assertEquals(1, runBlocking { app.crashes.pass() })
        val report = cloud.crashes.values.single()
        assertEquals("java.lang.IllegalStateException", report.name)
        assertEquals(0, runBlocking { app.crashes.pass() })
    }

    private companion object {
        const val WAIT_MS = 20_000L
    }
}
