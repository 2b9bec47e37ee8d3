package net.torveto.lauma.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import net.torveto.lauma.R
import net.torveto.lauma.api.ApiException
import net.torveto.lauma.api.Offline
import net.torveto.lauma.api.Unauthorized
import net.torveto.lauma.data.SessionStore
import net.torveto.lauma.domain.Account
import net.torveto.lauma.ui.theme.bad
import net.torveto.lauma.ui.theme.boneDim
import net.torveto.lauma.ui.theme.ember
import net.torveto.lauma.ui.theme.ink

/**
 * Server address, username and password. The address is written to the session before the
 * login, so the client is built for it; the account that comes back goes to [onLoggedIn].
 */
@Composable
fun LoginScreen(
    session: SessionStore,
    login: suspend (String, String) -> Account,
    onLoggedIn: (Account) -> Unit,
    onOpenWeb: (String) -> Unit,
) {
    val s = LocalStringLookup.current
    val scope = rememberCoroutineScope()

    var server by remember { mutableStateOf(session.baseUrl) }
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    fun submit() {
        busy = true
        error = null
        scope.launch {
            try {
                // A changed address drops any token and keys of the old server (SessionStore.baseUrl).
                session.baseUrl = server
                onLoggedIn(login(username.trim(), password))
            } catch (e: Unauthorized) {
                error = s(R.string.login_failed)
            } catch (e: Offline) {
                error = s(R.string.err_offline)
            } catch (e: ApiException) {
                error = s(if (e.code == "unconfirmed") R.string.login_unconfirmed else R.string.err_server)
            } catch (e: Exception) {
                error = s(R.string.err_server)
            } finally {
                busy = false
            }
        }
    }

    Column(
        Modifier.fillMaxSize().background(ink).safeDrawingPadding().verticalScroll(rememberScrollState()).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Spacer(Modifier.height(32.dp))
        Text(s(R.string.app_name), color = ember, style = MaterialTheme.typography.displaySmall)
        Text(s(R.string.app_tagline), color = boneDim, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(16.dp))
        OutlinedTextField(
            value = server,
            onValueChange = { server = it },
            label = { Text(s(R.string.login_server)) },
            placeholder = { Text(s(R.string.login_server_hint)) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
            modifier = Modifier.fillMaxWidth().testTag("login.server"),
        )
        OutlinedTextField(
            value = username,
            onValueChange = { username = it },
            label = { Text(s(R.string.login_username)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().testTag("login.username"),
        )
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            label = { Text(s(R.string.login_password)) },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            modifier = Modifier.fillMaxWidth().testTag("login.password"),
        )
        error?.let { Text(it, color = bad) }
        Button(
            onClick = ::submit,
            enabled = !busy && server.isNotBlank() && username.isNotBlank() && password.isNotEmpty(),
            modifier = Modifier.fillMaxWidth(),
        ) {
            if (busy) CircularProgressIndicator(Modifier.size(20.dp), color = ink, strokeWidth = 2.dp)
            else Text(s(R.string.act_login))
        }
        Spacer(Modifier.height(8.dp))
        Text(s(R.string.login_register_hint), color = boneDim)
        // The register page lives on the server's own site; a blank field falls back to the public one.
        TextButton(onClick = { onOpenWeb(server.trim().ifEmpty { SessionStore.DEFAULT_WEB_URL }) }) {
            Text(s(R.string.login_open_web))
        }
    }
}
