package net.torveto.lauma.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import net.torveto.lauma.R
import net.torveto.lauma.domain.mesh.ChannelKey
import net.torveto.lauma.domain.mesh.Radio
import net.torveto.lauma.domain.mesh.planChannels
import net.torveto.lauma.domain.radio.ProgramResult
import net.torveto.lauma.domain.radio.RadioSession
import net.torveto.lauma.ui.theme.bad
import net.torveto.lauma.ui.theme.bone
import net.torveto.lauma.ui.theme.boneDim
import net.torveto.lauma.ui.theme.good
import net.torveto.lauma.ui.theme.warn

// Lists the account's channel keys, lets the user tick which to put on the radio,
// shows the resulting plan and writes it.
@Composable
private fun Channels(
    session: RadioSession,
    radio: Radio,
    onChannelKeys: suspend () -> List<ChannelKey>,
) {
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

    // Keyed on Unit, so keys load once per entry into composition and are not reloaded when the
    // radio changes.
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

    // A local copy lets the delegated state be smart-cast in the branches below.
    val allKeys = keys
    when {
        // The error is checked before null because a failed load leaves keys null, and would
        // otherwise show loading forever.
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
            // remember compares its keys with equals, so the new but equal list that filter
            // returns on each recomposition keeps the cached plan; it is rebuilt only when the
            // ticks or the radio change.
            val plan = remember(radio, chosen) { planChannels(radio, chosen) }

            for (key in allKeys) {
                val ticked = key.name !in unchecked
                val slot = plan.writes.firstOrNull { it.name == key.name }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(enabled = !busy) {
                            // ticked is read when the row is composed, so a click flips the state
                            // shown. Rows are matched by name, so two keys with the same name tick
                            // and untick together.
                            if (ticked) unchecked.add(key.name) else unchecked.remove(key.name)
                        },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Checkbox(checked = ticked, onCheckedChange = null, enabled = !busy)
                    Spacer(Modifier.width(6.dp))
                    Text(key.name, color = bone, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
                    Text(
                        when {
                            // Already-on is checked before the slot, so such a channel shows as on
                            // and never as a slot number.
                            key.name in plan.alreadyOn -> s(R.string.radio_program_on)
                            slot != null -> s(R.string.radio_program_slot, slot.index)
                            // Unticked rows stay blank. A ticked row with neither status gets a
                            // dash, e.g. a channel listed under no room, unreadable or too long.
                            !ticked -> ""
                            else -> "—"
                        },
                        color = if (key.name in plan.alreadyOn) good else boneDim,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }

            Spacer(Modifier.height(8.dp))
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
            // With nothing to write, e.g. every ticked channel already on, the button stays
            // disabled.
            val canWrite = !busy && plan.writes.isNotEmpty()
            Button(
                enabled = canWrite,
                onClick = {
                    scope.launch {
                        // Rows and button are disabled while busy. chosen and plan are the ones
                        // from the composition that drew this button.
                        busy = true
                        result = session.program(chosen, plan)
                        busy = false
                    }
                },
            ) {
                if (busy) Busy(s(R.string.radio_program_busy)) else Text(s(R.string.radio_program_write))
            }

            result?.let { Outcome(it) }
        }
    }
}
