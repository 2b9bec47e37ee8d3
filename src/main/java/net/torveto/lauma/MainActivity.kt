package net.torveto.lauma

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import net.torveto.lauma.data.MessageNotifier
import net.torveto.lauma.domain.Message
import net.torveto.lauma.domain.radio.sendText
import net.torveto.lauma.domain.standalone.Identity
import net.torveto.lauma.domain.standalone.coldStart
import net.torveto.lauma.ui.LaumaLocale
import net.torveto.lauma.ui.LoginScreen
import net.torveto.lauma.ui.MapScreen
import net.torveto.lauma.ui.MapViewModelHost
import net.torveto.lauma.ui.exposeTestTags
import net.torveto.lauma.ui.systemLanguage
import net.torveto.lauma.ui.theme.LaumaTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Draw edge-to-edge behind the system bars.
        enableEdgeToEdge()
        // Keep the screen on while the activity is visible.
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // This cast only succeeds when the manifest names LaumaApplication as the application
        // class.
        val app = application as LaumaApplication
        setContent {
            // The language override persists in the session; without one the system language is used.
            val context = LocalContext.current
            // remember keeps the chosen language across recompositions. The change callback writes
            // both the session and this state, so the new language is stored and shown at once.
            var language by remember { mutableStateOf(app.session.language ?: systemLanguage(context)) }
            Box(modifier = Modifier.fillMaxSize().exposeTestTags(), contentAlignment = Alignment.TopStart) {
                LaumaLocale(context, language) {
                    LaumaTheme {
                        Root(
                            app = app,
                            language = language,
                            onLanguage = { lang ->
                                app.session.language = lang
                                language = lang
                            },
                            onOpenWeb = ::openWeb,
                        )
                    }
                }
            }
        }
    }

    /**
     * Launch [baseUrl]'s page in the system browser. Any failure to start the activity
     * is swallowed.
     */
    private fun openWeb(baseUrl: String) {
        // A failure here, such as no app handling ACTION_VIEW, leaves the user on the current
        // screen instead of crashing the activity.
        runCatching {
            // Trailing slashes are trimmed and exactly one is added back, so "host/path",
            // "host/path/" and "host/path//" all open "host/path/".
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("${baseUrl.trimEnd('/')}/")))
        }
    }
}

/**
 * Shows a spinner until the identity is resolved, then login or the map.
 */
@Composable
private fun Root(app: LaumaApplication, language: String, onLanguage: (String) -> Unit, onOpenWeb: (String) -> Unit) {
    // null = no identity yet (show login).
    var identity by remember { mutableStateOf<Identity?>(null) }
    var ready by remember { mutableStateOf(false) }

    // Cold start: resolve identity before first paint.
    LaunchedEffect(Unit) {
        identity = coldStart(
            profile = { app.profiles.load() },
            hasToken = { app.session.token() != null },
            cached = { app.roster.load()?.account },
            fetch = { runCatching { app.client.me() }.getOrNull() },
        )
        // Set even when the result is null, so a missing identity leads to login instead of an
        // endless spinner.
        ready = true
    }

    if (!ready) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        return
    }

    val id = identity
    if (id == null) {
        LoginScreen(
            session = app.session,
            login = { u, p -> app.client.login(u, p) },
            onLoggedIn = { account -> identity = Identity.Cloud(account) },
            onOpenWeb = onOpenWeb,
        )
        return
    }

    // The map ViewModel is keyed per identity, so a change of account or mode
    // never reuses a stale ViewModel.
    val key = when (id) {
        is Identity.Cloud -> "map-cloud-${id.account.id}"
        is Identity.Standalone -> "map-standalone"
    }
    // Only a cloud identity gets a server client; standalone mode passes null.
    val client = (id as? Identity.Cloud)?.let { app.client }
    // Kept across recompositions so the ViewModel receives one stable function.
    val sendText = remember<suspend (String, String, String) -> Message>(app) {
        { channel, username, text ->
            app.radio.sendText(channel, username, text)
        }
    }
    // The factory runs only when no ViewModel exists yet for this key, so later changes to these
    // arguments do not reach an existing ViewModel.
    val host: MapViewModelHost = viewModel(
        key = key,
        factory = MapViewModelFactory(
            client = client,
            session = app.session,
            roster = app.roster,
            positions = app.positions,
            heard = app.messages,
            configs = app.configs,
            meshNodes = app.radio.nodes,
            contacts = app.recorder.contacts,
            radioState = app.radio.state,
            transmit = sendText,
            alerts = MessageNotifier(app),
            here = app.here,
            profile = (id as? Identity.Standalone)?.profile,
        ),
    )
    val vm = host.vm
    val loggedOut = vm.loggedOut.collectAsState()
    val store = checkNotNull(LocalViewModelStoreOwner.current).viewModelStore
    // Return to login once the view model reports a logout.
    LaunchedEffect(loggedOut.value) {
        // Only a true value clears the identity; that recomposes into the login screen. The store
        // is cleared first, closing this map's view model, so a later login builds a fresh one.
        // A standalone identity's saved profile goes too, so the next cold start asks for a login.
        if (loggedOut.value) { if (id is Identity.Standalone) app.profiles.clear(); store.clear(); identity = null }
    }
    MapScreen(
        vm = vm,
        account = id.account,
        location = app.location,
        radio = app.radio,
        heard = app.recorder.heard,
        statsState = app.stats.state,
        session = app.session,
        offlineTiles = app.tiles,
        resolveTemplate = remember(app) { { name: String -> app.client.tileTemplate(name) } },
        language = language,
        onLanguage = onLanguage,
    )
}
