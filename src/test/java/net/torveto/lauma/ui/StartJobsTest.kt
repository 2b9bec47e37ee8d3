/*
 * Drives MainActivity under Robolectric through login, cold restarts, logout, a language switch
 * and a standalone profile. Each test checks both what the screen shows and what the application's
 * session, roster and profile stores hold afterwards. The helpers build on each other: t resolves
 * a string in a chosen locale, shows and await poll the semantics tree, logIn fills the tagged
 * login fields and menu opens the map menu. A restart is simulated with scenario.recreate, which
 * rebuilds the activity while the application and its stores stay.
 */
package net.torveto.lauma.ui

import android.content.res.Configuration
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import java.net.ServerSocket
import java.util.Locale
import kotlinx.coroutines.runBlocking
import net.torveto.lauma.LaumaApplication
import net.torveto.lauma.MainActivity
import net.torveto.lauma.R
import net.torveto.lauma.domain.standalone.Origin
import net.torveto.lauma.domain.standalone.StandaloneChannel
import net.torveto.lauma.domain.standalone.StandaloneProfile
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.cloud.CloudServer
import stubs.radio.PairingRadios

/**
 * The start and the session jobs through the real activity (TestLaumaApplication puts the keystore,
 * radios and a GPS fix in place) against the cloud service's stand-in.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PairingRadios::class])
class StartJobsTest {
    @get:Rule val ui = createAndroidComposeRule<MainActivity>()
    private val cloud = CloudServer()
    /**
     * A getter, so every use reads the current activity, including the one a recreate has just
     * replaced.
     */
    private val app get() = ui.activity.application as LaumaApplication

    @After fun stop() = cloud.close()

    /**
     * Copies the current configuration with another locale and resolves through a configuration
     * context, so a test can expect a text in a language the app has not switched to yet.
     */
    private fun t(id: Int, lang: String = systemLanguage(app)): String {
        val config = Configuration(app.resources.configuration).apply { setLocale(Locale.forLanguageTag(lang)) }
        return app.createConfigurationContext(config).getString(id)
    }

    /**
     * Counts matches without asserting, so zero or several matching nodes are fine; the map menu
     * button is found only by its content description.
     */
    private fun shows(text: String) =
        ui.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() ||
            ui.onAllNodesWithContentDescription(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * waitUntil throws if shows stays false for WAIT_MS.
     */
    private fun await(text: String) = ui.waitUntil(WAIT_MS) { shows(text) }

    /**
     * Waiting for the server label first makes sure the form is on screen; each field's text is
     * replaced rather than appended, so a repeated login does not carry over old input.
     */
    private fun logIn(user: String, password: String, server: String = cloud.url) {
        await(t(R.string.login_server))
        ui.onNodeWithTag("login.server").performTextReplacement(server)
        ui.onNodeWithTag("login.username").performTextReplacement(user)
        ui.onNodeWithTag("login.password").performTextReplacement(password)
        ui.onNodeWithText(t(R.string.act_login)).performScrollTo().performClick()
    }

    private fun menu(item: Int) {
        ui.onNodeWithContentDescription(t(R.string.map_menu)).performClick()
        ui.onNodeWithText(t(item)).performClick()
    }

    @Test
    fun coldStartLoginMapLogoutAndLoginAgain() {
        // No token: the cold start ends on the login screen.
        logIn("aino", "kettu")
        // The device name Musti appears only once the map has loaded the account's devices.
        await("Musti")
        assertEquals(cloud.url, app.session.baseUrl)

        // A cold start with the token opens the map again without asking anyone to log in.
        ui.activityRule.scenario.recreate()
        await("Musti")
        assertFalse(shows(t(R.string.act_login)))

        menu(R.string.act_logout)
        await(t(R.string.login_server))
        // Logout must clear both the token and the cached roster, or the next cold start could
        // skip the login.
        assertNull(app.session.token())
        assertNull(runBlocking { app.roster.load() })

        // The same account again gets a live map, not the logged-out one.
        logIn("aino", "kettu")
        await("Musti")
    }

    @Test
    fun loginFailuresShowTheirTextsAndTheWebLinkOpens() {
        logIn("aino", "wrong")
        await(t(R.string.login_failed))
        logIn("pekka", "poro")
        await(t(R.string.login_unconfirmed))
        // Binds a free port and closes it again at once, so the login most likely meets a refused
        // connection and reports being offline.
        val dead = ServerSocket(0).use { "http://127.0.0.1:${it.localPort}" }
        logIn("aino", "kettu", dead)
        await(t(R.string.err_offline))
        assertNull(app.session.token())
        // The register link opens the server's page in a browser.
        ui.onNodeWithText(t(R.string.login_open_web)).performScrollTo().performClick()
        assertEquals("$dead/", shadowOf(ui.activity).nextStartedActivity.dataString)
    }

    @Test
    fun languageSwitchChangesTheTextsAndIsKept() {
        logIn("aino", "kettu")
        await("Musti")
        val other = otherLanguage(systemLanguage(app))
        menu(R.string.lang_switch)
        // Finding the menu button by its description in the other language proves the texts were
        // switched.
        await(t(R.string.map_menu, other))
        assertEquals(other, app.session.language)
        // After the recreate the same language must still be in force, read back from the session.
        ui.activityRule.scenario.recreate()
        await(t(R.string.map_menu, other))
    }

    @Test
    fun standaloneProfileOpensTheMapWithoutTheCloud() {
        await(t(R.string.login_server))
        val profile = StandaloneProfile(
            username = "ann", channels = listOf(StandaloneChannel("Lauma")), trackers = emptyList(),
            createdAt = 1_700_000_000, origin = Origin.MADE_HERE,
        )
        // A saved profile is enough for the next cold start to open the map without a cloud login.
        runBlocking { app.profiles.save(profile) }
        ui.activityRule.scenario.recreate()
        await(t(R.string.map_menu))
        assertFalse(shows(t(R.string.login_server)))
        assertNull(app.session.token())

        // Logging out drops the profile: the next cold start asks for a login.
        menu(R.string.act_logout)
        await(t(R.string.login_server))
        ui.activityRule.scenario.recreate()
        // A second recreate shows the profile is gone for good, not just hidden by the logout
        // screen.
        await(t(R.string.login_server))
        assertFalse(shows(t(R.string.map_menu)))
    }

    private companion object {
        const val WAIT_MS = 20_000L
    }
}
