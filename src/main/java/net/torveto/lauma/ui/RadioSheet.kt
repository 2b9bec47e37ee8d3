package net.torveto.lauma.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import net.torveto.lauma.ble.BleAccess
import net.torveto.lauma.ble.RadioScanner
import net.torveto.lauma.data.SessionStore
import net.torveto.lauma.domain.mesh.ChannelKey
import net.torveto.lauma.domain.mesh.LinkState
import net.torveto.lauma.domain.radio.LoraOutcome
import net.torveto.lauma.domain.radio.RadioSession

@Composable
fun RadioSheet(
    radio: RadioSession, session: SessionStore, offline: Boolean,
    heard: StateFlow<Int>, rosterAt: Long?, now: Long,
    onChannelKeys: suspend () -> List<ChannelKey>,
    onSetOffline: (Boolean) -> Unit, onDismiss: () -> Unit,
) {
    val T = LocalStringLookup.current; val fmt = LocalFmt.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val link by radio.state.collectAsState()
    val heardCount by heard.collectAsState()

    // A new scanner is made only when the context changes.
    val radioScanner = remember(context) { RadioScanner(context) }
    var granted by remember { mutableStateOf(BleAccess.granted(context)) }
    // Bluetooth can be switched off while the sheet is open; the scan's error path refreshes this.
    var btEnabled by remember { mutableStateOf(BleAccess.enabled(context)) }
    var loraBusy by remember { mutableStateOf(false) }
    var loraOutcome by remember { mutableStateOf<LoraOutcome?>(null) }
    // Starts with the bonded devices; the scan replaces it with what it finds.
    var found by remember { mutableStateOf(radioScanner.bonded()) }

    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        // Counts as granted only when every requested permission was accepted; an empty result map
        // also yields true.
        granted = it.values.all { ok -> ok }
        // Reload the bonded devices after a grant, since the list shown so far was read before
        // permission was given.
        if (granted) found = radioScanner.bonded()
    }
    // Scan only with permission and Bluetooth on, and only while the link is idle or has failed.
    val wantScan = granted && btEnabled &&
        (link is LinkState.Idle || link is LinkState.Failed)
    // Keyed on wantScan, so the scan is cancelled as soon as it turns false, for example when the
    // link starts connecting, and starts again when it turns true.
    LaunchedEffect(wantScan) {
        if (wantScan) radioScanner.scan()
            .catch { t ->
                // Permission or Bluetooth went away during the scan: stop scanning and
                // refresh the Bluetooth state.
                if (t is SecurityException || t is IllegalStateException)
                    // The scan ends here; a new scan starts only after wantScan turns false and
                    // then true again.
                    btEnabled = BleAccess.enabled(context)
                else throw t
            }
            .collect { found = it }
    }

    LaumaSheet(T(net.torveto.lauma.R.string.radio_h), onDismiss) {
RadioSheetLambda20(rosterAt, T, fmt, now, radio, session, scope, offline, onSetOffline, granted, permLauncher, btEnabled, link, onChannelKeys, heardCount, loraBusy, loraOutcome, found)
    }
}
