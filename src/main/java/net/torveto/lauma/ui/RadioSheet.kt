/*
 * Builds the radio sheet: it finds Bluetooth radios, connects to one the user picks, shows the
 * link's progress, checks and fixes the radio's LoRa settings, and writes the account's channel
 * keys into its slots. RadioSheet owns the state that lives for the whole sheet: the permission
 * and Bluetooth flags, the found devices, the LoRa fix's busy flag and outcomes, and whether the
 * cloud node sheet replaces this one. It runs a scan only while the link is idle or failed, and
 * hands its state holders to RadioSheetContent. RadioSheetContent checks permission, then
 * Bluetooth, then the link state to choose between the picker, a progress line, or the connected
 * view with the LoRa check and the channel writer. Disconnect and the LoRa fix run in the sheet's
 * coroutine scope and report back only by writing shared Compose state.
 */
package net.torveto.lauma.ui

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.launch
import net.torveto.lauma.R
import net.torveto.lauma.ble.BleAccess
import net.torveto.lauma.ble.RadioDevice
import net.torveto.lauma.ble.RadioScanner
import net.torveto.lauma.data.SessionStore
import net.torveto.lauma.domain.mesh.CHANNEL_SLOTS
import net.torveto.lauma.domain.mesh.ChannelKey
import net.torveto.lauma.domain.mesh.ChannelPlan
import net.torveto.lauma.domain.mesh.LinkState
import net.torveto.lauma.domain.mesh.LoraSetting
import net.torveto.lauma.domain.mesh.MeshEvent
import net.torveto.lauma.domain.mesh.Radio
import net.torveto.lauma.domain.mesh.describe
import net.torveto.lauma.domain.mesh.mismatches
import net.torveto.lauma.domain.mesh.planChannels
import net.torveto.lauma.domain.radio.LoraOutcome
import net.torveto.lauma.domain.radio.ProgramResult
import net.torveto.lauma.domain.radio.RadioSession
import net.torveto.lauma.domain.radio.applyLoraProfile
import net.torveto.lauma.domain.radio.isCloudNodeName
import net.torveto.lauma.ui.theme.bad
import net.torveto.lauma.ui.theme.bone
import net.torveto.lauma.ui.theme.boneDim
import net.torveto.lauma.ui.theme.good
import net.torveto.lauma.ui.theme.inkLine
import net.torveto.lauma.ui.theme.inkRaise
import net.torveto.lauma.ui.theme.warn

/**
 * Entry point of the sheet. Both flows are collected as Compose state, so any change to the link
 * state or the heard count recomposes the sheet and re-evaluates whether it should scan.
 */
@Composable
fun RadioSheet(
    radio: RadioSession, session: SessionStore, offline: Boolean,
    heard: StateFlow<Int>, rosterAt: Long?, now: Long,
    onChannelKeys: suspend () -> List<ChannelKey>,
    onSetOffline: (Boolean) -> Unit, onDismiss: () -> Unit,
) {
    val s = LocalStringLookup.current; val fmt = LocalFmt.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val link = radio.state.collectAsState()
    val heardCount = heard.collectAsState()

    // Remembered per context, so recomposition reuses one scanner and does not start a new one.
    val radioScanner = remember(context) { RadioScanner(context) }
    // Read once on first composition; after that only the permission launcher's callback updates
    // it.
    val granted = remember { mutableStateOf(BleAccess.granted(context)) }
    // Bluetooth can be switched off while the sheet is open; the scan's error path refreshes this.
    val btEnabled = remember { mutableStateOf(BleAccess.enabled(context)) }
    // Held here rather than inside LoraCheck, so the busy flag and the outcomes are kept while the
    // link leaves Ready and LoraCheck leaves the composition.
    val loraBusy = remember { mutableStateOf(false) }
    // The last fix's outcome for each radio, by the node number of the radio it was fixed on.
    val loraOutcome = remember { mutableStateMapOf<Long, LoraOutcome>() }
    // Starts with the bonded devices; the scan replaces it with what it finds.
    val found = remember { mutableStateOf(radioScanner.bonded()) }
    // The cloud node sheet is opened from this one and shows in its place.
    var cloudOpen by remember { mutableStateOf(false) }

    // Grants count only when every requested permission came back true. On a grant the list is
    // reset to the bonded devices, so something shows before the first scan result arrives.
    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        granted.value = it.values.all { ok -> ok }
        if (granted.value) found.value = radioScanner.bonded()
    }
    // Scan only with permission and Bluetooth on, and only while the link is idle or has failed.
    val wantScan = granted.value && btEnabled.value &&
        (link.value is LinkState.Idle || link.value is LinkState.Failed)
    // Keyed on wantScan, so the effect restarts only when that flag changes. For example, picking
    // a device moves the link to Pairing, wantScan turns false, and the running scan's collection
    // is cancelled. Disconnecting returns the link to Idle, and a fresh scan starts.
    LaunchedEffect(wantScan) {
        if (wantScan) radioScanner.scan()
            .catch { t ->
                // Permission or Bluetooth went away during the scan: stop scanning and
                // refresh the Bluetooth state.
                if (t is SecurityException || t is IllegalStateException)
                    // Only these two exception types are absorbed; any other is rethrown out of
                    // the effect. After the catch the flow ends, and scanning starts again only
                    // when wantScan changes, for example through this refreshed Bluetooth flag.
                    btEnabled.value = BleAccess.enabled(context)
                else throw t
            }
            .collect { found.value = it }
    }

    // While cloudOpen is true, the cloud node sheet takes the place of the radio sheet, and
    // closing it brings the radio sheet back. The radio sheet's onDismiss is not handed to the
    // cloud sheet.
    if (cloudOpen) CloudNodeSheet { cloudOpen = false }
    else LaumaSheet(s(R.string.radio_h), onDismiss) {
// State holders are passed rather than their values, so the content can both read them and write
// them, for example the permission result and the fix's progress.
RadioSheetContent(rosterAt, s, fmt, now, radio, session, scope, offline, onSetOffline, granted, permLauncher, btEnabled, link, onChannelKeys, heardCount, loraBusy, loraOutcome, found) { cloudOpen = true }
    }
}

// Content of the radio sheet: offline switch, permission, link-state and channel sections.
@Composable
private fun RadioSheetContent(
    rosterAt: Long?,
    s: Strings,
    fmt: Fmt,
    now: Long,
    radio: RadioSession,
    session: SessionStore,
    scope: CoroutineScope,
    offline: Boolean,
    onSetOffline: (Boolean) -> Unit,
    granted: MutableState<Boolean>,
    ask: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    enabled: MutableState<Boolean>,
    link: State<LinkState>,
    onChannelKeys: suspend () -> List<ChannelKey>,
    heardCount: State<Int>,
    loraBusy: MutableState<Boolean>,
    loraOutcome: SnapshotStateMap<Long, LoraOutcome>,
    found: MutableState<List<RadioDevice>>,
    onCloudNode: () -> Unit,
) {
    // The whole sheet scrolls as one column. The picker's lazy list inside it therefore needs the
    // bounded height it gets below.
    Column(Modifier.verticalScroll(rememberScrollState())) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(s(R.string.radio_offline), color = bone, style = MaterialTheme.typography.bodyMedium)
                Text(
                    s(R.string.radio_offline_hint),
                    color = boneDim,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            // The switch shows the offline value passed in; toggling it only calls back, and the
            // caller decides the new value.
            Switch(checked = offline, onCheckedChange = onSetOffline)
        }
        // The roster age line appears only when a roster time is known. The age is now minus
        // rosterAt, so both must use the same clock.
        rosterAt?.let {
            Text(
                s(R.string.radio_roster_age, fmt.ago(now - it)),
                color = boneDim,
                style = MaterialTheme.typography.labelMedium,
            )
        }

        Spacer(Modifier.height(14.dp))
        HorizontalDivider(color = inkLine)
        Spacer(Modifier.height(14.dp))

        // Permission is checked first, then Bluetooth, and only then the link state. Without
        // permission, the sheet never shows a link, even one that is ready.
        when {
            !granted.value -> Column {
                Text(s(R.string.radio_permission), color = boneDim, style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(10.dp))
                // The result of this request arrives in permLauncher's callback in RadioSheet,
                // which sets granted and refreshes the device list.
                Button(onClick = { ask.launch(BleAccess.required) }) { Text(s(R.string.map_location_grant)) }
            }
            !enabled.value -> Text(s(R.string.radio_bt_off), color = warn, style = MaterialTheme.typography.bodyMedium)
            else -> when (val state = link.value) {
                is LinkState.Idle -> Picker(found.value, radio, session, scope)
                LinkState.Pairing -> Busy(s(R.string.radio_pairing))
                LinkState.Connecting -> Busy(s(R.string.radio_connecting))
                LinkState.Handshaking -> Busy(s(R.string.radio_handshaking))
                is LinkState.Ready -> Column {
                    // The heard count comes from the heard flow collected in RadioSheet, not from
                    // the radio snapshot.
                    Connected(radio = state.radio, heard = heardCount.value) {
                        launchDisconnect(scope, session, radio)
                    }
                    // Busy and outcome are read from the same state objects that
                    // launchLoraFix receives, so its writes recompose this check.
                    LoraCheck(
                        radio = state.radio,
                        busy = loraBusy.value,
                        outcome = loraOutcome[state.radio.nodeNum],
                    ) { launchLoraFix(scope, loraBusy, radio, loraOutcome, state.radio.nodeNum) }
                    Spacer(Modifier.height(14.dp))
                    HorizontalDivider(color = inkLine)
                    Spacer(Modifier.height(14.dp))
                    // The live RadioSession is what writes to the radio; state.radio is the
                    // snapshot the channel plan is computed from.
                    Channels(session = radio, radio = state.radio, onChannelKeys = onChannelKeys)
                }
                is LinkState.Failed -> Column {
                    Text(
                        s(R.string.radio_failed, state.message),
                        color = bad,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Spacer(Modifier.height(10.dp))
                    // The failure message sits above the same picker, so tapping a device is how
                    // the user retries.
                    Picker(found.value, radio, session, scope)
                }
            }
        }

        Spacer(Modifier.height(14.dp))
        HorizontalDivider(color = inkLine)
        // The cloud node sheet, for a cloud node's Wi-Fi, is opened from here.
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                s(R.string.cloud_open_hint),
                color = boneDim,
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.weight(1f),
            )
            // Sets cloudOpen in RadioSheet, which swaps this sheet for the cloud node sheet.
            TextButton(onClick = onCloudNode) { Text(s(R.string.cloud_open)) }
        }
    }
}

/** Disconnects in [scope]; with the link idle, the sheet scans again. */
private fun launchDisconnect(scope: CoroutineScope, session: SessionStore, radio: RadioSession) {
    // Runs in the caller's scope, so leaving that scope cancels it unfinished.
    scope.launch { forgetRadio(session, radio) }
}

/** Starts the LoRa fix in [scope]. */
private fun launchLoraFix(
    scope: CoroutineScope,
    loraBusy: MutableState<Boolean>,
    radio: RadioSession,
    loraOutcome: SnapshotStateMap<Long, LoraOutcome>,
    node: Long,
) {
    // The fix reports only through loraBusy and loraOutcome, so the UI reads its progress and
    // result from that state.
    scope.launch { fixLora(loraBusy, radio, loraOutcome, node) }
}

/** Forgets the saved radio and ends the link, so the sheet lists radios again. */
private suspend fun forgetRadio(session: SessionStore, radio: RadioSession) {
    // The saved address is cleared before stop() is called, so the radio is already forgotten even
    // if stopping suspends for a long time or throws.
    session.radioAddress = null
    radio.stop()
}

/** Writes Lauma's LoRa profile; a failure on the way counts as the radio lost. */
private suspend fun fixLora(
    loraBusy: MutableState<Boolean>,
    radio: RadioSession,
    loraOutcome: SnapshotStateMap<Long, LoraOutcome>,
    node: Long,
) {
    // Set before the suspend call, so the fix button is disabled and shows its in-progress label
    // while the profile is written.
    loraBusy.value = true
    // Any exception thrown by applyLoraProfile is recorded as LostRadio. The result is stored
    // under the node it was started for, even if a different radio is connected by the time it
    // finishes.
    loraOutcome[node] = runCatching { radio.applyLoraProfile() }.getOrElse { LoraOutcome.LostRadio }
    // This is always reached, because getOrElse turns the failure into a value instead of
    // throwing.
    loraBusy.value = false
}

/**
 * A plain dimmed line, used both for link progress states and for waiting labels.
 */
@Composable
private fun Busy(text: String) {
    Text(text, color = boneDim, style = MaterialTheme.typography.bodyMedium)
}

/**
 * Lists the scanned or bonded devices, with a fixed scanning caption above them.
 */
@Composable
private fun Picker(
    found: List<RadioDevice>,
    radio: RadioSession,
    session: SessionStore,
    scope: CoroutineScope,
) {
    val s = LocalStringLookup.current
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(
            s(R.string.radio_scanning),
            color = boneDim,
            style = MaterialTheme.typography.labelMedium,
        )
        Spacer(Modifier.height(8.dp))
        // An empty list shows a "none" line instead of an empty lazy list.
        if (found.isEmpty()) {
            Text(s(R.string.radio_none), color = boneDim, style = MaterialTheme.typography.bodyMedium)
        } else {
            // The height cap gives the lazy list a bounded height inside the scrolling column.
            // With more devices than fit in 300 dp, the list scrolls on its own.
            LazyColumn(
                modifier = Modifier.heightIn(max = 300.dp),
                content = {
                    // Devices are keyed by their address.
                    items(found, key = { it.address }) { device ->
                        RadioDeviceItem(device, session, scope, radio, s)
                    }
                },
            )
        }
    }
}

// One radio in the picker: name, address, paired or signal; a tap saves it and connects.
@Composable
private fun RadioDeviceItem(
    device: RadioDevice,
    session: SessionStore,
    scope: CoroutineScope,
    radio: RadioSession,
    s: Strings,
) {
    // The tap handler is built by PickerSelectAction from the session store, the device, the scope
    // and the radio session. A bonded device shows the paired label in the good color. Otherwise
    // the signal is shown, for example an rssi of -67 gives "-67 dBm", or nothing when rssi is
    // null.
    ListItem(
        colors = ListItemDefaults.colors(containerColor = inkRaise),
        modifier = Modifier.clickable(onClick = PickerSelectAction(session, device, scope, radio)),
        headlineContent = { Text(device.name ?: s(R.string.radio_unnamed), color = bone) },
        supportingContent = {
            Text(device.address, color = boneDim, style = MaterialTheme.typography.labelMedium)
        },
        trailingContent = {
            Text(
                if (device.bonded) s(R.string.radio_bonded) else device.rssi?.let { "$it dBm" } ?: "",
                color = if (device.bonded) good else boneDim,
                style = MaterialTheme.typography.labelMedium,
            )
        },
    )
    HorizontalDivider(color = inkLine)
}

// Shows the LoRa mismatch list, the fix button and the outcome of the last fix attempt.
@Composable
private fun LoraCheck(radio: Radio, busy: Boolean, outcome: LoraOutcome?, onFix: () -> Unit) {
    val s = LocalStringLookup.current
    // When mismatches() returns null, the whole check is hidden.
    val wrong = radio.lora.mismatches() ?: return
    // When nothing is wrong and no fix has been tried, nothing is shown. After a successful fix,
    // the mismatch list is empty but the outcome is Applied, so the box still appears with a good
    // border and shows only the outcome line.
    if (wrong.isEmpty() && outcome == null) return
    Spacer(Modifier.height(12.dp))
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, if (wrong.isEmpty()) good else bad, RoundedCornerShape(6.dp))
            .padding(10.dp),
    ) {
        if (wrong.isNotEmpty()) {
            Text(
                s(R.string.radio_lora_bad),
                color = bad,
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(4.dp))
            // Each mismatched setting is named through its label resource and joined with commas.
            val names = wrong.joinToString(", ") { s(it.label) }
            Text(
                s(R.string.radio_lora_wrong, names),
                color = boneDim,
                style = MaterialTheme.typography.labelMedium,
            )
            Spacer(Modifier.height(2.dp))
            Text(
                s(R.string.radio_lora_fix_hint),
                color = boneDim,
                style = MaterialTheme.typography.labelMedium,
            )
            Spacer(Modifier.height(8.dp))
            // Disabled while a fix runs, and the label switches to the in-progress text, so a
            // second fix cannot be started from this button.
            Button(onClick = onFix, enabled = !busy) {
                Text(s(if (busy) R.string.radio_lora_fixing else R.string.radio_lora_fix))
            }
        }
        // The outcome is shown below the mismatch section. After a StillWrong result, both the
        // current mismatches and the settings that stayed wrong are listed.
        when (val o = outcome) {
            null -> {}
            is LoraOutcome.Applied -> Text(
                s(R.string.radio_lora_applied),
                color = good,
                style = MaterialTheme.typography.labelMedium,
            )
            is LoraOutcome.StillWrong -> {
                val names = o.wrong.joinToString(", ") { s(it.label) }
                Text(
                    s(R.string.radio_lora_still_wrong, names),
                    color = bad,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            is LoraOutcome.LostRadio -> Text(
                s(R.string.radio_lora_lost),
                color = warn,
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}

// String resource naming a LoRa setting.
private val LoraSetting.label: Int
    get() = when (this) {
        // The when is an expression over the enum, so adding a LoraSetting entry fails to compile
        // until it is given a label here.
        LoraSetting.REGION -> R.string.radio_lora_region
        LoraSetting.PRESET -> R.string.radio_lora_preset
        LoraSetting.BANDWIDTH -> R.string.radio_lora_bandwidth
        LoraSetting.SPREAD_FACTOR -> R.string.radio_lora_spread
        LoraSetting.CODING_RATE -> R.string.radio_lora_coding
        LoraSetting.CHANNEL_NUM -> R.string.radio_lora_channel_num
    }

/**
 * Lays out a connected radio's name, identifiers, firmware, LoRa settings,
 * cloud status, heard count, disconnect button and channel slots.
 */
@Composable
private fun Connected(radio: Radio, heard: Int, onDisconnect: () -> Unit) {
    // Shows the connected radio's details, its heard count and a disconnect button, followed by
    // one row for each channel slot index.
    val s = LocalStringLookup.current
    Column(Modifier.testTag("radio.ready")) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // With no name reported, the hex identifier is used as the title.
                Text(radio.name ?: radio.hex, style = MaterialTheme.typography.bodyLarge, color = bone, fontWeight = FontWeight.SemiBold)
                // The pieces are joined with " · ": the connected text, then the hex identifier,
                // then the board name when pioEnv is known.
                val modelLine = buildString {
                    append(s(R.string.radio_connected)).append(" · ").append(radio.hex)
                    // Which board this unit is.
                    radio.pioEnv?.let { append(" · ").append(it) }
                }
                Text(modelLine, style = MaterialTheme.typography.labelMedium, color = good)
                // Shown only once the device reports it.
                radio.firmwareVersion?.let {
                    Text(s(R.string.radio_firmware, it), style = MaterialTheme.typography.labelMedium, color = boneDim)
                }
                // The LoRa line appears only once the radio has reported its LoRa config.
                radio.lora?.let { wire ->
                    Text(wire.describe(), style = MaterialTheme.typography.labelMedium, color = boneDim)
                }
                // A cloud node is not a radio: flag it so it doesn't look
                // like a working connection.
                if (isCloudNodeName(radio.name)) {
                    Text(
                        s(R.string.cloud_not_a_radio),
                        style = MaterialTheme.typography.labelMedium,
                        color = warn,
                    )
                }
                // A radio that has heard nothing must not look identical to
                // one that works.
                Text(
                    s(R.string.radio_heard, heard),
                    style = MaterialTheme.typography.labelMedium,
                    color = if (heard > 0) good else boneDim,
                )
            }
            // Calls back into launchDisconnect, which clears the saved address and stops the link.
            TextButton(onClick = onDisconnect) { Text(s(R.string.radio_disconnect), color = bad) }
        }
        Spacer(Modifier.height(14.dp))
        Text(
            s(R.string.radio_channels),
            style = MaterialTheme.typography.labelLarge,
            color = bone,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(6.dp))
        // Firmware may report fewer than 8 slots: show what exists.
        for (i in 0 until CHANNEL_SLOTS) {
            val slot = radio.channels.firstOrNull { it.index == i }
            Row(
                Modifier.fillMaxWidth().padding(vertical = 4.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Text("$i", style = MaterialTheme.typography.labelMedium, color = boneDim)
                Spacer(Modifier.width(10.dp))
                SlotText(slot)
            }
        }
    }
}

// Label for one channel slot: its name (a dash when blank), marked when primary,
// or the "free" text when the slot is empty or disabled.
@Composable
private fun SlotText(slot: MeshEvent.ChannelSlot?) {
    val s = LocalStringLookup.current
    // A disabled slot counts as free, just like one the radio never reported.
    if (slot == null || slot.disabled) {
        Text(
            s(R.string.radio_slot_free),
            color = boneDim,
            style = MaterialTheme.typography.labelMedium,
        )
    } else {
        // A blank name becomes a dash, so an unnamed slot that is in use does not look free.
        val label = slot.name.ifBlank { "—" }
        Text(
            buildString {
                append(label)
                // Only the primary slot gets the extra marker.
                if (slot.primary) append(" · ").append(s(R.string.radio_slot_primary))
            },
            color = bone,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

/**
 * Plain getter and setter over the given state. A write goes through Compose state, so any
 * composable that reads it recomposes.
 */
internal fun readKeys(keys: androidx.compose.runtime.MutableState<List<net.torveto.lauma.domain.mesh.ChannelKey>>) = keys.value
internal fun writeKeys(keys: androidx.compose.runtime.MutableState<List<net.torveto.lauma.domain.mesh.ChannelKey>>, value: List<net.torveto.lauma.domain.mesh.ChannelKey>) { keys.value = value }

/**
 * Getter and setter for an error text held as non-null Compose state.
 */
internal fun readKeysError(keysError: androidx.compose.runtime.MutableState<String>) = keysError.value
internal fun writeKeysError(keysError: androidx.compose.runtime.MutableState<String>, value: String) { keysError.value = value }

/**
 * Getter and setter for a busy flag; the program button label reads it through readBusy.
 */
internal fun readBusy(busy: androidx.compose.runtime.MutableState<Boolean>) = busy.value
internal fun writeBusy(busy: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { busy.value = value }

/**
 * Getter and setter for the last programming result; null means nothing has been written yet.
 */
internal fun readResult(result: androidx.compose.runtime.MutableState<ProgramResult?>) = result.value
internal fun writeResult(result: androidx.compose.runtime.MutableState<ProgramResult?>, value: ProgramResult?) { result.value = value }

/**
 * Reads busy inside composition, so flipping the flag recomposes the label between "programming"
 * and "program".
 */
@Composable
internal fun RowScope.ProgramButtonLabel(strings: Strings, busy: MutableState<Boolean>) {
    Text(
        strings(
            if (readBusy(busy)) {
                R.string.radio_programming
            } else {
                R.string.radio_program
            },
        ),
    )
}

@Composable
private fun Outcome(result: ProgramResult) {
    // Each non-empty list in the result gets its own line, so written, unconfirmed and too-long
    // channels can all show together.
    val strings = LocalStringLookup.current
    Spacer(Modifier.height(8.dp))
    if (result.written.isNotEmpty()) {
        Text(
            strings(R.string.radio_program_done, result.written.joinToString(", ")),
            color = good,
            style = MaterialTheme.typography.labelMedium,
        )
    }
    if (result.unconfirmed.isNotEmpty()) {
        Text(
            strings(R.string.radio_program_unconfirmed, result.unconfirmed.joinToString(", ")),
            color = bad,
            style = MaterialTheme.typography.labelMedium,
        )
    }
    if (result.tooLong.isNotEmpty()) {
        Text(
            strings(R.string.radio_program_too_long, result.tooLong.joinToString(", ")),
            color = bad,
            style = MaterialTheme.typography.labelMedium,
        )
    }
    // The nothing-to-do line is shown independently of the three lists above.
    if (result.nothingToDo) {
        Text(strings(R.string.radio_program_nothing), color = boneDim, style = MaterialTheme.typography.labelMedium)
    }
}

// Clicking a checked channel moves it into the unchecked set; clicking it again takes it back out.
private fun toggleChannel(checked: Boolean, unchecked: SnapshotStateList<String>, key: ChannelKey) {
    // checked is the state before the click. Names are stored rather than keys, so two keys that
    // share a name toggle together.
    if (checked) {
        unchecked.add(key.name)
    } else {
        unchecked.remove(key.name)
    }
}

/**
 * Runs the write in scope: it marks busy, stores what session.program returns as the result, then
 * clears busy.
 */
private fun startProgramming(
    scope: CoroutineScope,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    session: RadioSession,
    chosen: List<ChannelKey>,
    plan: ChannelPlan,
    result: androidx.compose.runtime.MutableState<ProgramResult?>,
) {
    scope.launch {
        writeBusy(busy, true)
        writeResult(result, session.program(chosen, plan))
        writeBusy(busy, false)
    }
}

// Lists the account's channel keys, lets the user tick which to put on the radio,
// shows the resulting plan and writes it.
@Composable
private fun Channels(
    session: RadioSession,
    radio: Radio,
    onChannelKeys: suspend () -> List<ChannelKey>,
) {
    // The coroutine scope belongs to this composable, so a write in progress is cancelled when
    // Channels leaves the composition, for example when the link stops being ready.
    val s = LocalStringLookup.current
    val scope = rememberCoroutineScope()
    // The channel keys: null while loading, an empty list when there are none,
    // else one checkbox per channel.
    var keys by remember { mutableStateOf<List<ChannelKey>?>(null) }
    var keysError by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var result by remember { mutableStateOf<ProgramResult?>(null) }
    // Names of the channels the user UNCHECKED. The default is all-in, so only the
    // exceptions are remembered.
    val unchecked = remember { mutableStateListOf<String>() }

    // Keyed on Unit, so the keys are loaded once each time Channels enters the composition and are
    // not retried while it stays. On failure, the error text falls back to the exception's class
    // name when it has no message.
    LaunchedEffect(Unit) {
        runCatching { onChannelKeys() }
            .onSuccess { keys = it }
            .onFailure { keysError = it.message ?: it.javaClass.simpleName }
    }

    Text(s(R.string.radio_program_h), color = bone, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold)
    Text(
        s(R.string.radio_program_hint),
        color = boneDim,
        style = MaterialTheme.typography.labelMedium,
    )
    Spacer(Modifier.height(8.dp))

    // Copied into a local value so the when can smart-cast it; the delegated var cannot be
    // smart-cast.
    val allKeys = keys
    when {
        // A load error takes precedence over the other states. The !! is needed because the
        // delegated var is not smart-cast, even after the null check.
        keysError != null -> Text(
            s(R.string.radio_keys_failed, keysError!!),
            color = bad,
            style = MaterialTheme.typography.bodyMedium,
        )
        allKeys == null -> Busy(s(R.string.radio_keys_loading))
        allKeys.isEmpty() -> Text(
            s(R.string.radio_keys_none),
            color = boneDim,
            style = MaterialTheme.typography.bodyMedium,
        )
        else -> {
            // Every channel that is not unticked is a candidate; the plan decides which get written.
            val chosen = allKeys.filter { it.name !in unchecked }
            // Remember keys compare by equality, and List equality is structural. The plan is
            // therefore recomputed only when the radio snapshot or the chosen set changes, not on
            // each recomposition. Example: with keys A, B and C and B unticked, chosen is [A, C].
            val plan = remember(radio, chosen) { planChannels(radio, chosen) }

            for (key in allKeys) {
                val ticked = key.name !in unchecked
                // A key's slot is found by name among the plan's writes.
                val slot = plan.writes.firstOrNull { it.name == key.name }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(enabled = !busy) {
                            // The row handles the click, since the Checkbox has no handler of its
                            // own. A ticked key's name is added to unchecked, and an unticked
                            // key's name is removed.
                            if (ticked) unchecked.add(key.name) else unchecked.remove(key.name)
                        },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Checkbox(checked = ticked, onCheckedChange = null, enabled = !busy)
                    Spacer(Modifier.width(6.dp))
                    Text(key.name, color = bone, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
                    Text(
                        when {
                            // Label precedence: already on the radio, then the slot it will be
                            // written to, then blank for an unticked key, and a dash for a ticked
                            // key the plan did not place.
                            key.name in plan.alreadyOn -> s(R.string.radio_program_on)
                            slot != null -> s(R.string.radio_program_slot, slot.index)
                            !ticked -> ""
                            else -> "—"
                        },
                        color = if (key.name in plan.alreadyOn) good else boneDim,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }

            Spacer(Modifier.height(8.dp))
            // The summary gives the number of slots to write and the number of keys already on the
            // radio.
            Text(
                s(R.string.radio_program_plan, plan.writes.size, plan.alreadyOn.size),
                color = boneDim,
                style = MaterialTheme.typography.labelMedium,
            )
            if (plan.noRoom.isNotEmpty()) {
                Text(s(R.string.radio_program_no_room, plan.noRoom.joinToString(", ")), color = warn, style = MaterialTheme.typography.labelMedium)
            }
            if (plan.unreadable.isNotEmpty()) {
                Text(s(R.string.radio_program_unreadable, plan.unreadable.joinToString(", ")), color = bad, style = MaterialTheme.typography.labelMedium)
            }
            if (plan.tooLong.isNotEmpty()) {
                Text(s(R.string.radio_program_too_long, plan.tooLong.joinToString(", ")), color = bad, style = MaterialTheme.typography.labelMedium)
            }

            Spacer(Modifier.height(10.dp))
            // When every chosen key is already on the radio, the plan has no writes and the button
            // stays disabled.
            val canWrite = !busy && plan.writes.isNotEmpty()
            Button(
                enabled = canWrite,
                onClick = {
                    scope.launch {
                        // busy disables both the row clicks and this button until the write
                        // returns.
                        busy = true
                        // chosen and plan are the values captured when this composition built the
                        // click handler.
                        result = session.program(chosen, plan)
                        busy = false
                    }
                },
            ) {
                // While busy, the button shows the busy line in place of its label.
                if (busy) Busy(s(R.string.radio_program_busy)) else Text(s(R.string.radio_program_write))
            }

            // The last result stays shown until the next write replaces it.
            result?.let { Outcome(it) }
        }
    }
}
