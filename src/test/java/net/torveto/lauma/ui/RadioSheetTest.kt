package net.torveto.lauma.ui

import android.Manifest
import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.MutableStateFlow
import net.torveto.lauma.ble.AndroidRadioTransport
import net.torveto.lauma.data.SessionStore
import net.torveto.lauma.domain.mesh.LinkState
import net.torveto.lauma.domain.radio.RadioSession
import net.torveto.lauma.ui.theme.LaumaTheme
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.keystore.SoftKeyStore
import stubs.radio.BleRadios
import stubs.radio.MeshRadio

/** Job 11 through the radio sheet: the simulated radios listed, one picked, shown, and let go. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RadioSheetTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val ui = createComposeRule()

    // The compose rule's host activity must be known to the package manager before the rule starts it.
    @get:Rule val rules: RuleChain = RuleChain.outerRule(TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
                base.evaluate()
            }
        }
    }).around(ui)

    private fun shows(text: String) = ui.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun listsPicksShowsAndDisconnectsARadio() {
        SoftKeyStore.install()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val base = MeshRadio.load()[0]
        BleRadios.install(app, listOf(base))
        val store = SessionStore(app)
        val radio = RadioSession(AndroidRadioTransport(app))
        ui.setContent {
            LaumaLocale(app, "en") {
                LaumaTheme {
                    RadioSheet(radio, store, false, MutableStateFlow(0), null, 0L, { emptyList() }, {}, {})
                }
            }
        }

        ui.waitUntil(WAIT_MS) { shows(base.spec.name) }
        ui.onNodeWithText(base.spec.name).performClick()
        ui.waitUntil(WAIT_MS) { shows("Firmware ${base.spec.firmware}") }
        assertEquals(base.spec.address, store.radioAddress)
        ui.onNodeWithText(base.spec.name).assertExists()

        ui.onNodeWithText("Disconnect").performClick()
        ui.waitUntil(WAIT_MS) { radio.state.value == LinkState.Idle && shows(base.spec.name) }
        assertEquals(null, store.radioAddress)
    }

    private companion object {
        const val WAIT_MS = 20_000L
    }
}
