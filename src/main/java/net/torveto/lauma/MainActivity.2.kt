package net.torveto.lauma

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import net.torveto.lauma.data.MessageNotifier
import net.torveto.lauma.domain.Message
import net.torveto.lauma.domain.standalone.Identity
import net.torveto.lauma.domain.standalone.coldStart
import net.torveto.lauma.ui.LoginScreen
import net.torveto.lauma.ui.MapScreen
import net.torveto.lauma.ui.MapViewModelHost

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
            local = { app.profiles.load() },
            hasToken = { app.session.token() != null },
            cachedAccount = { app.roster.load()?.account },
            fetchMe = { runCatching { app.client.me() }.getOrNull() },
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
    val owner = when (id) {
        is Identity.Cloud -> "map-cloud-${id.account.id}"
        is Identity.Standalone -> "map-standalone"
    }
    // Only a cloud identity gets a server client; standalone mode passes null.
    val client = (id as? Identity.Cloud)?.let { app.client }
    // Kept across recompositions so the ViewModel receives one stable function.
    val sendText = remember<suspend (String, String, String) -> Message>(app) {
        { channel, username, text ->
            net.torveto.lauma.domain.radio.sendText(app.radio, channel, username, text)
        }
    }
    // The factory runs only when no ViewModel exists yet for this key, so later changes to these
    // arguments do not reach an existing ViewModel.
    val host: MapViewModelHost = viewModel(
        key = owner,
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
    // Return to login once the view model reports a logout.
    LaunchedEffect(loggedOut.value) {
        // Only a true value clears the identity; that recomposes into the login screen and drops
        // this map key.
        if (loggedOut.value) identity = null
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
