package net.torveto.lauma.ui

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import net.torveto.lauma.R
import net.torveto.lauma.ble.BleAccess
import net.torveto.lauma.data.SessionStore
import net.torveto.lauma.domain.mesh.LinkState
import net.torveto.lauma.domain.radio.LoraOutcome
import net.torveto.lauma.domain.radio.RadioSession
import net.torveto.lauma.ui.theme.bad
import net.torveto.lauma.ui.theme.bone
import net.torveto.lauma.ui.theme.boneDim
import net.torveto.lauma.ui.theme.inkLine
import net.torveto.lauma.ui.theme.warn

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
    loraOutcome: MutableState<LoraOutcome?>,
    found: MutableState<List<RadioDevice>>,
) {
    // Scrolls so the sections stay reachable when they are taller than the sheet.
    Column(Modifier.verticalScroll(rememberScrollState())) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Weight 1 gives the labels the remaining width, keeping the switch at the row's end.
            Column(Modifier.weight(1f)) {
                Text(s(R.string.radio_offline), color = bone, style = MaterialTheme.typography.bodyMedium)
                Text(
                    s(R.string.radio_offline_hint),
                    color = boneDim,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            Switch(checked = offline, onCheckedChange = onSetOffline)
        }
        // The roster age line is shown only once a roster time exists; fmt.ago gets the elapsed
        // span, now minus rosterAt.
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

        // Order matters: permission is checked before the Bluetooth switch, and both before link
        // state, so only the first unmet condition is shown.
        when {
            !granted.value -> Column {
                Text(s(R.string.radio_permission), color = boneDim, style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(10.dp))
                // Requests every permission in BleAccess.required in one launch.
                Button(onClick = { ask.launch(BleAccess.required) }) { Text(s(R.string.map_location_grant)) }
            }
            !enabled.value -> Text(s(R.string.radio_bt_off), color = warn, style = MaterialTheme.typography.bodyMedium)
            else -> when (val state = link.value) {
                is LinkState.Idle -> Picker(found.value, radio, session, scope)
                // Pairing, connecting and handshaking differ only in the busy label shown.
                LinkState.Pairing -> Busy(s(R.string.radio_pairing))
                LinkState.Connecting -> Busy(s(R.string.radio_connecting))
                LinkState.Handshaking -> Busy(s(R.string.radio_handshaking))
                is LinkState.Ready -> Column {
                    Connected(radio = state.radio, heardCount = heardCount.value) {
                        connectRadio(scope, session, radio)
                    }
                    // Busy and outcome are read from the same MutableState objects that
                    // runLoraCheck receives, so its writes recompose this check.
                    LoraCheck(
                        radio = state.radio,
                        busy = loraBusy.value,
                        outcome = loraOutcome.value,
                    ) { runLoraCheck(scope, loraBusy, radio, loraOutcome) }
                    Spacer(Modifier.height(14.dp))
                    HorizontalDivider(color = inkLine)
                    Spacer(Modifier.height(14.dp))
                    Channels(session = radio, radio = state.radio, onChannelKeys = onChannelKeys)
                }
                is LinkState.Failed -> Column {
                    Text(
                        s(R.string.radio_failed, state.message),
                        color = bad,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Spacer(Modifier.height(10.dp))
                    // A failed link shows the error above the same device picker as Idle, so
                    // another device can be chosen without leaving the sheet.
                    Picker(found.value, radio, session, scope)
                }
            }
        }
    }
}
