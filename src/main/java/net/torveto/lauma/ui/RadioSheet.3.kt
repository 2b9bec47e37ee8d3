package net.torveto.lauma.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.torveto.lauma.R
import net.torveto.lauma.ble.RadioDevice
import net.torveto.lauma.data.SessionStore
import net.torveto.lauma.domain.radio.RadioSession
import net.torveto.lauma.ui.theme.boneDim

/** Starts the radio scan in [scope]. */
private fun launchScan(scope: CoroutineScope, session: SessionStore, radio: RadioSession) {
    // Runs in the caller's scope, so leaving that scope cancels an unfinished scan.
    scope.launch { scanRadios(session, radio) }
}

/** Starts the LoRa test in [scope]. */
private fun launchLoraTest(
    scope: CoroutineScope,
    loraBusy: MutableState<Boolean>,
    radio: RadioSession,
    loraOutcome: MutableState<LoraResult?>,
) {
    // The test reports only through loraBusy and loraOutcome, so the UI reads its progress and
    // result from that state.
    scope.launch { loraTest(loraBusy, radio, loraOutcome) }
}

@Composable
private fun Busy(text: String) {
    Text(text, color = boneDim, style = MaterialTheme.typography.bodyMedium)
}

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
        // An empty result shows a text line in place of an empty list.
        if (found.isEmpty()) {
            Text(s(R.string.radio_none), color = boneDim, style = MaterialTheme.typography.bodyMedium)
        } else {
            // Capped at 300dp so a long scan list scrolls inside the sheet instead of growing it.
            // Each address in found must be unique, since LazyColumn rejects duplicate keys.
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
