/*
 * Walks the user through writing Wi-Fi credentials to a radio, one gated panel at a time: intro,
 * permission request, Bluetooth-off notice, then either the write result or a view picked from the
 * session's link state. The remembered `RadioSession` is shared by every step: its `state` flow
 * picks the device picker, the progress text or the credential form, and its `setWifi` result
 * fills `outcome`. Scanning runs only while the picker can be shown, and the session is stopped
 * when the sheet leaves composition. Once an outcome is set, the sheet stays on the result panel
 * for the rest of its life.
 */
package net.torveto.lauma.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.torveto.lauma.R
import net.torveto.lauma.ble.AndroidRadioTransport
import net.torveto.lauma.ble.BleAccess
import net.torveto.lauma.ble.RadioDevice
import net.torveto.lauma.ble.RadioScanner
import net.torveto.lauma.domain.Log
import net.torveto.lauma.domain.mesh.LinkState
import net.torveto.lauma.domain.mesh.Radio
import net.torveto.lauma.domain.radio.RadioSession
import net.torveto.lauma.domain.radio.WifiOutcome
import net.torveto.lauma.domain.radio.isCloudNodeName
import net.torveto.lauma.domain.radio.setWifi
import net.torveto.lauma.ui.theme.bad
import net.torveto.lauma.ui.theme.bone
import net.torveto.lauma.ui.theme.boneDim
import net.torveto.lauma.ui.theme.good
import net.torveto.lauma.ui.theme.inkLine
import net.torveto.lauma.ui.theme.inkRaise
import net.torveto.lauma.ui.theme.warn

/**
 * Log tag used when a credential write throws.
 */
private const val TAG = "LaumaBle"

/** Writes Wi-Fi credentials to a cloud node over BLE; [onDismiss] closes the sheet. */
@Composable
fun CloudNodeSheet(onDismiss: () -> Unit) {
    val strings = LocalStringLookup.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered with no keys, so one session exists per visit of the sheet; the effect below
    // stops it on exit.
    val setup = remember { RadioSession(AndroidRadioTransport(context)) }
    // Drives both the `scanning` gate and the `when` that picks the panel under the gates.
    val link by setup.state.collectAsState()
    val scanner = remember(context) { RadioScanner(context) }
    val started = remember { mutableStateOf(false) }
    // Captured once at first composition; after that it changes only through the permission
    // launcher's callback.
    val granted = remember { mutableStateOf(BleAccess.granted(context)) }
    // Re-read only inside the scan flow's `catch` below, so this value can lag behind the real
    // adapter state.
    val enabled = remember { mutableStateOf(BleAccess.enabled(context)) }
    // Holds the scanner's latest list and survives scan restarts, so the picker under a `Failed`
    // link still shows the devices seen before.
    val found = remember { mutableStateOf<List<RadioDevice>>(emptyList()) }
    val busy = remember { mutableStateOf(false) }
    // Null until a write finishes; nothing in this sheet sets it back to null, so `Result` is the
    // last panel.
    val outcome = remember { mutableStateOf<WifiOutcome?>(null) }
    // The trimmed SSID as submitted, not one read back from the radio; `Result` displays it.
    val written = remember { mutableStateOf("") }

    // `granted` becomes true only when every requested permission was granted; `all` on an empty
    // result map also yields true.
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        granted.value = result.values.all { it }
    }

    // Releases the session once the sheet leaves composition.
    LaunchedEffect(setup) {
        // `awaitCancellation` suspends until the effect is cancelled, which happens when the sheet
        // leaves composition, so the `finally` block acts as the disposal hook.
        try {
            awaitCancellation()
        } finally {
            // The effect's job is already cancelled when this runs, so stop needs NonCancellable
            // to be able to suspend at all.
            withContext(NonCancellable) { setup.stop() }
        }
    }

    // For example, picking a device while the link is `Idle` can move it to `Connecting`;
    // `scanning` turns false and the keyed effect cancels the running scan. If the link later
    // reaches `Failed`, `scanning` turns true and a fresh scan starts.
    val scanning = started.value && granted.value && enabled.value && outcome.value == null &&
        (link is LinkState.Idle || link is LinkState.Failed)
    LaunchedEffect(scanning) {
        if (!scanning) return@LaunchedEffect
        // If the scan fails because Bluetooth was switched off, the error is swallowed and
        // `enabled` flips to false, which shows the Bluetooth-off text and stops scanning. Any
        // other failure is rethrown out of the effect.
        scanner.scan().catch { cause ->
            enabled.value = BleAccess.enabled(context)
            if (enabled.value) throw cause
        }.collect { found.value = it }
    }

    // The branches are checked in order (started, permission, Bluetooth, outcome, link), so an
    // earlier gate hides every later panel.
    LaumaSheet(strings(R.string.cloud_h), onDismiss) {
        Column(Modifier.verticalScroll(rememberScrollState())) {
            if (!started.value) {
                Intro { started.value = true }
            } else if (!granted.value) {
                Column {
                    Text(
                        strings(R.string.radio_permission),
                        color = boneDim, style = MaterialTheme.typography.bodyMedium,
                    )
                    Spacer(Modifier.height(10.dp))
                    Button(onClick = { ask.launch(BleAccess.required) }) {
                        Text(strings(R.string.map_location_grant))
                    }
                }
            } else if (!enabled.value) {
                Text(
                    strings(R.string.radio_bt_off), color = warn,
                    style = MaterialTheme.typography.bodyMedium,
                )
            } else if (outcome.value != null) {
                // This branch is reached only when `outcome` was non-null, and the value is read
                // again here.
                Result(outcome.value!!, written.value)
            } else {
                when (val state = link) {
                    is LinkState.Ready -> Form(state.radio, busy.value) { ssid, psk ->
                        scope.launch {
                            busy.value = true
                            written.value = ssid
                            runCatching { setup.setWifi(ssid, psk) }
                                .onSuccess { outcome.value = it }
                                .onFailure {
                                    outcome.value = WifiOutcome.NotConfirmed
                                    Log.w(TAG, "cloud write failed", it)
                                }
                            busy.value = false
                        }
                    }
                    LinkState.Pairing -> Busy(strings(R.string.radio_pairing))
                    LinkState.Connecting -> Busy(strings(R.string.radio_connecting))
                    LinkState.Handshaking -> Busy(strings(R.string.radio_handshaking))
                    is LinkState.Failed -> Column {
                        Text(
                            strings(R.string.radio_failed, state.message), color = bad,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        Spacer(Modifier.height(10.dp))
                        // A pick retries with the chosen address. If the link then leaves
                        // `Failed`, `scanning` goes false and the scan stops.
                        Picker(found.value) { device -> scope.launch { setup.connect(device.address) } }
                    }
                    LinkState.Idle -> Picker(found.value) { device ->
                        scope.launch { setup.connect(device.address) }
                    }
                }
            }
        }
    }
}

/** Orienting copy shown before scanning starts. */
@Composable
private fun Intro(onStart: () -> Unit) {
    val strings = LocalStringLookup.current
    Column {
        Text(strings(R.string.cloud_intro), color = bone, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(12.dp))
        Text(strings(R.string.cloud_pin_onscreen), color = boneDim, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(12.dp))
        Text(strings(R.string.cloud_recover), color = boneDim, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(16.dp))
        Button(onClick = onStart, modifier = Modifier.fillMaxWidth().height(50.dp)) {
            Text(strings(R.string.act_cloud_begin))
        }
    }
}

/**
 * Lists scanned devices keyed by address. Names that pass `isCloudNodeName` get a highlighted node
 * tag; other devices show their signal strength instead, such as "-67 dBm". An empty list shows
 * the scan-empty text.
 */
@Composable
private fun Picker(found: List<RadioDevice>, onPick: (RadioDevice) -> Unit) {
    val strings = LocalStringLookup.current
    Column {
        Text(strings(R.string.cloud_pick), color = boneDim, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(8.dp))
        if (found.isEmpty()) {
            Text(strings(R.string.cloud_scan_empty), color = boneDim, style = MaterialTheme.typography.bodyMedium)
        } else {
            // The height cap gives the lazy list bounded constraints; without it, nesting it
            // inside the vertically scrolling parent column would fail.
            LazyColumn(Modifier.heightIn(max = 260.dp)) {
                items(found, key = { it.address }) { device ->
                    ListItem(
                        colors = ListItemDefaults.colors(containerColor = inkRaise),
                        modifier = Modifier.clickable { onPick(device) },
                        headlineContent = {
                            Text(device.name ?: strings(R.string.radio_unnamed), color = bone)
                        },
                        supportingContent = {
                            Text(device.address, color = boneDim, style = MaterialTheme.typography.labelMedium)
                        },
                        trailingContent = {
                            Text(
                                if (isCloudNodeName(device.name)) strings(R.string.cloud_node_tag)
                                else "${device.rssi} dBm",
                                color = if (isCloudNodeName(device.name)) good else boneDim,
                                style = MaterialTheme.typography.labelMedium,
                            )
                        },
                    )
                    HorizontalDivider(color = inkLine)
                }
            }
        }
    }
}

/**
 * Credential form for the connected radio. The SSID is trimmed before it is passed on and used in
 * the button label, so "  Home " is written as "Home". The key is passed unchanged. The write
 * button stays disabled while a write is in flight or while the SSID is blank.
 */
@Composable
private fun Form(radio: Radio, busy: Boolean, onWrite: (String, String) -> Unit) {
    val strings = LocalStringLookup.current
    // Preloaded with the SSID the radio already reports.
    val ssid = remember { mutableStateOf(radio.network?.ssid ?: "") }
    val psk = remember { mutableStateOf("") }
    Column {
        Text(
            radio.name ?: radio.hex, color = bone, fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.bodyLarge,
        )
        // Status line such as "connected · <hex> · <env>"; the env part is left out when `pioEnv`
        // is null.
        Text(
            "${strings(R.string.radio_connected)} · ${radio.hex}" +
                (radio.pioEnv?.let { " · $it" } ?: ""),
            color = good, style = MaterialTheme.typography.labelMedium,
        )
        radio.firmwareVersion?.let {
            Text(
                strings(R.string.radio_firmware, it), color = boneDim,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        // This is only a warning: the write is still offered for radios whose name does not match.
        if (!isCloudNodeName(radio.name)) {
            Spacer(Modifier.height(6.dp))
            Text(
                strings(R.string.cloud_not_a_node), color = warn,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        // A blank reported SSID counts as no network, so the "none" text appears instead of an
        // empty name.
        val current = radio.network?.ssid?.takeIf { it.isNotBlank() }
        Text(
            if (current != null) strings(R.string.cloud_current, current)
            else strings(R.string.cloud_current_none),
            color = boneDim, style = MaterialTheme.typography.labelMedium,
        )
        Spacer(Modifier.height(14.dp))
        HorizontalDivider(color = inkLine)
        Spacer(Modifier.height(14.dp))
        OutlinedTextField(
            value = ssid.value,
            onValueChange = { ssid.value = it },
            enabled = !busy,
            singleLine = true,
            label = { Text(strings(R.string.cloud_ssid)) },
            modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
        )
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(
            value = psk.value,
            onValueChange = { psk.value = it },
            enabled = !busy,
            singleLine = true,
            label = { Text(strings(R.string.cloud_psk)) },
            modifier = Modifier.fillMaxWidth(),
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
        )
        Spacer(Modifier.height(16.dp))
        // The lambda reads the field states at click time, so it sends what is currently typed.
        Button(
            onClick = { onWrite(ssid.value.trim(), psk.value) },
            enabled = !busy && ssid.value.isNotBlank(),
            modifier = Modifier.fillMaxWidth().height(50.dp),
        ) {
            // The spinner replaces the label while `busy` is true; the disabled button prevents a
            // second write.
            if (busy) {
                CircularProgressIndicator(Modifier.height(20.dp), strokeWidth = 2.dp)
            } else {
                Text(strings(R.string.act_cloud_write, ssid.value.trim()))
            }
        }
        if (busy) {
            Spacer(Modifier.height(8.dp))
            Text(strings(R.string.cloud_writing), color = boneDim, style = MaterialTheme.typography.labelMedium)
        }
    }
}

/**
 * Shows the result of one write. `NotConfirmed` covers both a returned `NotConfirmed` and any
 * exception thrown by `setWifi`, because the sheet maps failures to it.
 */
@Composable
private fun Result(outcome: WifiOutcome, ssid: String) {
    val strings = LocalStringLookup.current
    Column {
        when (outcome) {
            WifiOutcome.Written -> {
                Text(
                    strings(R.string.cloud_done), color = good, fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.height(6.dp))
                // Names the SSID that was written, not one read back.
                Text(strings(R.string.cloud_current, ssid), color = boneDim, style = MaterialTheme.typography.labelMedium)
                Spacer(Modifier.height(12.dp))
                Text(strings(R.string.cloud_check_screen), color = bone, style = MaterialTheme.typography.bodyMedium)
            }
            // The error text cannot tell a failed write from one the radio did not acknowledge.
            WifiOutcome.NotConfirmed -> Text(
                strings(R.string.err_cloud_unconfirmed), color = bad,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/**
 * Plain progress text for the pairing, connecting and handshaking states.
 */
@Composable
private fun Busy(text: String) {
    Text(text, color = boneDim, style = MaterialTheme.typography.bodyMedium)
}
