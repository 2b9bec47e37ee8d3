/*
 * Composable sheet that adopts a device onto a channel. On first composition it fetches the
 * adoptable channels and preselects one if it is the only choice. It then shows a code field
 * (which the QR scanner can also fill), a name field, channel chips and a submit button that calls
 * vm.adopt in a coroutine. While the request runs, busy disables the inputs. Failures are turned
 * into messages by adoptError, and a successful result in done replaces the form with a
 * confirmation view.
 */
package net.torveto.lauma.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.io.IOException
import kotlinx.coroutines.launch
import net.torveto.lauma.R
import net.torveto.lauma.api.ApiException
import net.torveto.lauma.api.Offline
import net.torveto.lauma.ui.theme.boneDim
import net.torveto.lauma.ui.theme.good
import net.torveto.lauma.vm.MapViewModel

/**
 * Adopts a device by its code. Loads the channels the device can be adopted onto, submits the code
 * and shows the result.
 */
@Composable
fun AdoptDialog(vm: MapViewModel, onDismiss: () -> Unit) {
    val s = LocalStringLookup.current
    // This scope belongs to the composition, so the adopt request is cancelled if the sheet leaves
    // the composition before it finishes.
    val scope = rememberCoroutineScope()

    // An empty list means no channel is available, and a failed load also ends up empty.
    var channels by remember { mutableStateOf<List<String>?>(null) }   // null = still loading
    // The chosen channel stays null until the user taps a chip or the load finds exactly one
    // channel.
    var channel by remember { mutableStateOf<String?>(null) }
    var code by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var done by remember { mutableStateOf<String?>(null) }
    var scanning by remember { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        // runCatching turns any load failure into an empty list, so a failed load shows the
        // no-channel message rather than an error.
        val list = runCatching { vm.adoptChannels() }.getOrDefault(emptyList())
        channels = list
        // For example, a list with one entry is preselected, while a list with two entries leaves
        // channel null until a chip is tapped.
        if (list.size == 1) channel = list.first()    // only one channel — no choice to make
    }

    // The scanner sheet is composed alongside the adopt sheet, and a scanned value replaces the
    // code and clears any stale error.
    if (scanning) {
        ScanSheet(
            intent = ScanFor.ADOPT,
            onCancel = { scanning = false },
            onScanned = { code = it; error = null; scanning = false },
        )
    }

    LaumaSheet(title = s(R.string.adopt_h), onDismiss = onDismiss) {
        Column(Modifier.verticalScroll(rememberScrollState())) {
            // The delegated state is copied into a local so the null check can smart-cast it.
            val finished = done
            if (finished != null) {
                Text(finished, color = good, style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(16.dp))
                Button(onClick = onDismiss, modifier = Modifier.fillMaxWidth()) { Text(s(R.string.act_ok)) }
                // Returning early from the Column stops the form from rendering once adoption has
                // succeeded.
                return@Column
            }

            val chans = channels
            // While channels is still null, the else branch shows the form, but canSubmit keeps
            // the button disabled until loading ends.
            when {
                // No channel to adopt onto.
                chans != null && chans.isEmpty() ->
                    Text(s(R.string.adopt_nochannel), color = boneDim, style = MaterialTheme.typography.bodyMedium)

                else -> {
                    OutlinedTextField(
                        value = code, onValueChange = { code = it; error = null },
                        singleLine = true, enabled = !busy,
                        label = { Text(s(R.string.adopt_code)) },
                        supportingText = { Text(s(R.string.adopt_code_hint), style = MaterialTheme.typography.labelMedium) },
                        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters, keyboardType = KeyboardType.Text, imeAction = ImeAction.Next),
                        trailingIcon = {
                            IconButton(onClick = { scanning = true }, enabled = !busy) {
                                Icon(Icons.Filled.QrCodeScanner, contentDescription = s(R.string.act_scan))
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Spacer(Modifier.height(12.dp))
                    OutlinedTextField(
                        value = name, onValueChange = { name = it },
                        singleLine = true, enabled = !busy,
                        label = { Text(s(R.string.adopt_name)) },
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                        modifier = Modifier.fillMaxWidth(),
                    )

                    // Chips appear only when there are two or more channels, since a single
                    // channel was already preselected.
                    if (chans != null && chans.size > 1) {
                        Spacer(Modifier.height(14.dp))
                        Text(s(R.string.adopt_channel), color = boneDim, style = MaterialTheme.typography.labelLarge)
                        Spacer(Modifier.height(8.dp))
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            chans.forEach { c ->
                                FilterChip(selected = c == channel, onClick = { channel = c; error = null }, label = { Text(c) })
                            }
                        }
                    }

                    // The error is cleared by editing the code, picking a chip, scanning or
                    // submitting again.
                    error?.let {
                        Spacer(Modifier.height(12.dp))
                        Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
                    }

                    Spacer(Modifier.height(18.dp))
                    // A missing channel is not part of canSubmit. The click handler checks for it
                    // and shows err_choose_channel instead.
                    val canSubmit = !busy && code.isNotBlank() && channels != null
                    Button(
                        onClick = {
                            val useChannel = channel ?: channels?.singleOrNull()
                            if (busy || code.isBlank()) return@Button
                            if (useChannel == null) { error = s(R.string.err_choose_channel); return@Button }
                            busy = true; error = null
                            scope.launch {
                                try {
                                    // A null result is thrown as an exception so it takes the same
                                    // catch path, where adoptError maps it to adopt_rejected.
                                    val r = vm.adopt(code.trim(), name.trim(), useChannel)
                                        ?: throw IllegalStateException("adoption needs a Lauma account")
                                    // The name falls back in order: the server's name, then the
                                    // typed name, then the generic adopt_device label. For
                                    // example, a blank typed name and a null r.name give the
                                    // adopt_device label.
                                    val n = r.name ?: name.ifBlank { s(R.string.adopt_device) }
                                    // The channel reported by the server is shown if present,
                                    // otherwise the one that was submitted.
                                    done = s(R.string.adopt_ok, n, r.channel ?: useChannel)
                                } catch (e: Exception) {
                                    // Any exception, including a network or HTTP failure, ends as
                                    // a message on the form rather than crashing the coroutine.
                                    error = adoptError(e, s)
                                } finally {
                                    // Resetting busy in finally re-enables the inputs after both
                                    // success and failure.
                                    busy = false
                                }
                            }
                        },
                        enabled = canSubmit,
                        modifier = Modifier.fillMaxWidth().height(50.dp),
                    ) {
                        // The spinner replaces the label while the request runs, and the button
                        // stays disabled because canSubmit includes !busy.
                        if (busy) CircularProgressIndicator(Modifier.height(20.dp), strokeWidth = 2.dp)
                        else Text(s(R.string.adopt_submit))
                    }
                }
            }
        }
    }
}

/**
 * Order matters: an IOException or Offline counts as offline before any status check, and any
 * status of 500 or more is a server error. For example, 503 gives err_server, 429 gives err_rate_limited, and
 * 404 or a null adopt result falls through to adopt_rejected.
 */
private fun adoptError(e: Exception, s: Strings): String = when {
    e is IOException || e is Offline -> s(R.string.err_offline)
    e is ApiException && e.status >= 500 -> s(R.string.err_server)
    e is ApiException && e.status == 429 -> s(R.string.err_rate_limited)
    else -> s(R.string.adopt_rejected)     // any other rejection
}
