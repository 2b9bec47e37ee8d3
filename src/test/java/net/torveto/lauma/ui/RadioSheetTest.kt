/*
 * Drives the radio sheet from the map's menu against radios from MeshRadio.load(). radios[0] stays
 * bonded, and setup unbonds the rest so they appear only through the scan. The tests cover asking
 * for permissions, list order, a failed pairing, connecting, the LoRa fix, planning and writing
 * channel keys from the cloud or a standalone profile, and Wi-Fi setup on a cloud node. The
 * helpers scroll before clicking, wait on text, and read the connected radio from app.radio.state.
 */
package net.torveto.lauma.ui

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import net.torveto.lauma.LaumaApplication
import net.torveto.lauma.MainActivity
import net.torveto.lauma.R
import net.torveto.lauma.ble.BleAccess
import net.torveto.lauma.domain.mesh.LinkState
import net.torveto.lauma.domain.mesh.describe
import net.torveto.lauma.domain.nodeHex
import net.torveto.lauma.domain.standalone.Origin
import net.torveto.lauma.domain.standalone.StandaloneChannel
import net.torveto.lauma.domain.standalone.StandaloneProfile
import net.torveto.lauma.map.LAYER_DEVICES
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.maplibre.android.geometry.LatLng
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.radio.BleRadios
import stubs.radio.MeshRadio
import stubs.radio.PairingRadios

/**
 * Jobs 11 to 14 from the map's menu through the real activity, logged in to the cloud service's
 * stand-in, against the simulated radios: Tunturi base paired, Vanha 433 and the cloud node only
 * found by the scan.
 */
// A phone-sized screen, so the radio list's rows stand on screen where taps and positions reach them.
@Config(qualifiers = "w360dp-h800dp")
@RunWith(RobolectricTestRunner::class)
class RadioSheetTest {
    private val app get() = ApplicationProvider.getApplicationContext<LaumaApplication>()
    /**
     * Loaded while the test class is built, before LoggedIn's setup installs the radios into the
     * app.
     */
    private val radios = MeshRadio.load()
    private val base = radios[0]
    /**
     * For each radio after the first, the device's bond state is set to none and it is removed
     * from the adapter's bonded set. Only base is left paired.
     */
    private val host = LoggedIn {
        BleRadios.install(app, radios)
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        for (r in radios.drop(1)) {
            val device = adapter.getRemoteDevice(r.spec.address)
            shadowOf(device).setBondState(BluetoothDevice.BOND_NONE)
            shadowOf(adapter).setBondedDevices(adapter.bondedDevices - device)
        }
    }
    private val cloud get() = host.cloud
    private val ui = createAndroidComposeRule<MainActivity>()

    @get:Rule val rules: RuleChain = RuleChain.outerRule(host).around(ui)

    private fun t(id: Int, vararg args: Any) = ui.activity.getString(id, *args)

    private fun shows(text: String, sub: Boolean = false) =
        ui.onAllNodesWithText(text, substring = sub).fetchSemanticsNodes().isNotEmpty()

    private fun await(text: String, ms: Long = WAIT_MS) = ui.waitUntil(ms) { shows(text) }

    private fun click(text: String) = ui.onNodeWithText(text).performScrollTo().performClick()

    /**
     * The node's top in root coordinates. A larger value means lower on screen, which is how list
     * order is checked.
     */
    private fun top(text: String) = ui.onNodeWithText(text).fetchSemanticsNode().positionInRoot.y

    /**
     * The cast throws unless the link is Ready, so the caller must have connected first.
     */
    private fun ready() = (app.radio.state.value as LinkState.Ready).radio

    /**
     * The standalone path waits for the menu button instead of the Musti row. Permissions are
     * granted first unless the test is about asking for them.
     */
    private fun openSheet(grant: Boolean = true, standalone: Boolean = false) {
        if (grant) shadowOf(app).grantPermissions(*BleAccess.required)
        if (standalone) ui.waitUntil(WAIT_MS) { ui.onAllNodesWithContentDescription(t(R.string.map_menu)).fetchSemanticsNodes().isNotEmpty() }
        else await("Musti")
        ui.onNodeWithContentDescription(t(R.string.map_menu)).performClick()
        ui.onNodeWithText(t(R.string.radio_h)).performClick()
    }

    /**
     * Connected is taken to mean that the firmware line for this radio is shown.
     */
    private fun connect(r: MeshRadio) {
        await(r.spec.name)
        click(r.spec.name)
        await(t(R.string.radio_firmware, r.spec.firmware))
    }

    @Test
    fun job11AsksListsFailsConnectsShowsHearsAndDisconnects() {
        val old = radios[1]
        // Without the BLE permissions, the sheet shows radio_permission instead of a list.
        openSheet(grant = false)
        await(t(R.string.radio_permission))
        click(t(R.string.map_location_grant))
        val asked = shadowOf(ui.activity).lastRequestedPermission
        // The request must hold all of BleAccess.required, in that order.
        assertEquals(BleAccess.required.toList(), asked.requestedPermissions.toList())
        shadowOf(app).grantPermissions(*BleAccess.required)
        // Robolectric does not answer the request, so the result is delivered by hand. An IntArray
        // of zeros means every permission is PERMISSION_GRANTED.
        ui.runOnUiThread {
            ui.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size))
        }
        // Paired first, then what the scan found.
        await(old.spec.name)
        // The unbonded radio must end up below the bonded base.
        ui.waitUntil(WAIT_MS) { top(old.spec.name) > top(base.spec.name) }
        assertTrue(shows(t(R.string.radio_bonded)))

        // Pairing refused (no prompt answered): why, and the picker again; the pick is kept.
        click(old.spec.name)
        await(t(R.string.radio_failed, "pairing did not finish"))
        assertEquals(old.spec.address, app.session.radioAddress)
        connect(base)
        assertEquals(base.spec.address, app.session.radioAddress)
        assertTrue(shows(nodeHex(base.spec.node), sub = true))
        // The LoRa line must match the connected radio's own description of its settings.
        assertTrue(shows(ready().lora!!.describe()))
        assertTrue(shows("Hunt"))
        // Nothing has been heard before the beacon and position report.
        assertTrue(shows(t(R.string.radio_heard, 0)))

        // The trackers report: the count moves, and Musti moves on the map.
        val to = LatLng(66.5201, 25.7702)
        base.beacon()
        base.posrep(MUSTI, to.latitude, to.longitude)
        await(t(R.string.radio_heard, 4))
        ui.waitUntil(WAIT_MS) {
            val map = ui.map()
            map.queryRenderedFeatures(map.projection.toScreenLocation(to), LAYER_DEVICES).isNotEmpty()
        }

        // The toggle is the one whose sibling carries the radio_offline text. Tapping it must set
        // the session's offline flag.
        ui.onNode(isToggleable() and hasAnySibling(hasText(t(R.string.radio_offline))), useUnmergedTree = true).performScrollTo().performClick()
        assertTrue(app.session.offline)

        click(t(R.string.radio_disconnect))
        // After disconnecting, the link must be Idle, base listed again, the stored address
        // cleared and the radio unlinked.
        ui.waitUntil(WAIT_MS) { app.radio.state.value == LinkState.Idle && shows(base.spec.name) }
        assertNull(app.session.radioAddress)
        assertFalse(base.linked)
    }

    @Test
    @Config(shadows = [PairingRadios::class])
    fun job12LoraFixWritesTheProfileAndShowsItApplied() {
        openSheet()
        connect(base)
        await(t(R.string.radio_lora_bad))
        // The message names the wrong settings, joined with ", ".
        assertTrue(shows(t(R.string.radio_lora_wrong, t(R.string.radio_lora_preset) + ", " + t(R.string.radio_lora_channel_num))))
        click(t(R.string.radio_lora_fix))
        // Writing the profile gets 40 s instead of the usual WAIT_MS.
        await(t(R.string.radio_lora_applied), 40_000)
        assertFalse(shows(t(R.string.radio_lora_bad)))

        // The outcome is the fixed radio's: another, never fixed, shows only what is wrong with it.
        click(t(R.string.radio_disconnect))
        // A second radio that was never fixed must show only what is wrong with it, not the
        // applied state.
        connect(radios[1])
        await(t(R.string.radio_lora_bad))
        assertFalse(shows(t(R.string.radio_lora_applied)))
    }

    @Test
    fun job13ChannelKeysFromTheCloudArePlannedTickedAndWritten() {
        openSheet()
        connect(base)
        // Two channels are planned at first. Clicking Metsa takes it out, leaving one.
        await(t(R.string.radio_program_plan, 2, 0))
        click("Metsa")
        await(t(R.string.radio_program_plan, 1, 0))
        click(t(R.string.radio_program_write))
        await(t(R.string.radio_program_done, "Lauma"))
        // Read back from the board into the slot list.
        assertEquals("Lauma", ready().channels.single { it.index == 2 }.name)
        assertFalse(ready().channels.any { it.name == "Metsa" })
    }

    @Test
    fun job13StandaloneTakesTheKeysFromTheProfileAndTheSecretStore() {
        // The profile is saved before the activity is recreated, so the new activity starts with
        // it.
        runBlocking {
            app.profiles.save(StandaloneProfile(
                username = "ann", channels = listOf(StandaloneChannel("Leiri"), StandaloneChannel("Ilman")),
                trackers = emptyList(), createdAt = 1_700_000_000, origin = Origin.MADE_HERE,
            ))
        }
        // Only Leiri gets a key (16 bytes, 0 to 15), so Ilman has none in the store.
        app.session.putPsk("Leiri", ByteArray(16) { it.toByte() })
        // Recreating the activity makes it start again with the saved profile and key.
        ui.activityRule.scenario.recreate()
        openSheet(standalone = true)
        connect(base)
        await("Leiri")
        // A channel whose key the store lacks is left out.
        assertTrue(shows(t(R.string.radio_program_plan, 1, 0)))
        assertFalse(shows("Ilman"))
    }

    @Test
    @Config(shadows = [PairingRadios::class])
    fun job14CloudNodeGetsItsWifiAndTheSheetLetsItGo() {
        // The third radio is the cloud node, which is found only by the scan.
        val node = radios[2]
        openSheet()
        click(t(R.string.cloud_open))
        await(t(R.string.cloud_intro))
        click(t(R.string.act_cloud_begin))
        await(t(R.string.cloud_node_tag))
        click(node.spec.name)
        // Paired on the way, then shown.
        await(t(R.string.cloud_current_none))
        // performTextReplacement replaces whatever the field already holds.
        ui.onNodeWithText(t(R.string.cloud_ssid)).performTextReplacement("Kota")
        ui.onNodeWithText(t(R.string.cloud_psk)).performTextReplacement("salainen")
        click(t(R.string.act_cloud_write, "Kota"))
        // The write and the node's restart get 30 s.
        await(t(R.string.cloud_done), 30_000)
        assertTrue(shows(t(R.string.cloud_current, "Kota")))

        // The sheet's session is back on the restarted node; closing lets it go.
        ui.waitUntil(WAIT_MS) { node.linked }
        ui.onNodeWithContentDescription(t(R.string.act_close)).performClick()
        await(t(R.string.radio_offline))
        ui.waitUntil(WAIT_MS) { !node.linked }

        // The node kept the network.
        runBlocking { app.radio.connect(node.spec.address) }
        ui.waitUntil(WAIT_MS) { app.radio.state.value is LinkState.Ready }
        assertEquals("Kota", ready().network?.ssid)
    }

    private companion object {
        /**
         * The bound for each waitUntil unless a step passes its own.
         */
        const val WAIT_MS = 20_000L
        /** Musti, the account's dog (stubs/cloud/seed.json). */
        const val MUSTI = 439041101L
    }
}
