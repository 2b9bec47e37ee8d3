package net.torveto.lauma.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.torveto.lauma.R
import net.torveto.lauma.domain.mesh.ChannelKey
import net.torveto.lauma.domain.mesh.ChannelPlan
import net.torveto.lauma.domain.radio.ProgramResult
import net.torveto.lauma.domain.radio.RadioSession
import net.torveto.lauma.ui.theme.bad
import net.torveto.lauma.ui.theme.boneDim
import net.torveto.lauma.ui.theme.good

internal fun readKeys(keys: androidx.compose.runtime.MutableState<List<net.torveto.lauma.domain.mesh.ChannelKey>>) = keys.value
internal fun writeKeys(keys: androidx.compose.runtime.MutableState<List<net.torveto.lauma.domain.mesh.ChannelKey>>, value: List<net.torveto.lauma.domain.mesh.ChannelKey>) { keys.value = value }

internal fun readKeysError(keysError: androidx.compose.runtime.MutableState<String>) = keysError.value
internal fun writeKeysError(keysError: androidx.compose.runtime.MutableState<String>, value: String) { keysError.value = value }

internal fun readBusy(busy: androidx.compose.runtime.MutableState<Boolean>) = busy.value
internal fun writeBusy(busy: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { busy.value = value }

internal fun readResult(result: androidx.compose.runtime.MutableState<ProgramResult?>) = result.value
internal fun writeResult(result: androidx.compose.runtime.MutableState<ProgramResult?>, value: ProgramResult?) { result.value = value }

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
    val strings = LocalStringLookup.current
    Spacer(Modifier.height(8.dp))
    // Each non-empty list gets its own line, and empty lists add nothing. Written, unconfirmed and
    // too-long channels can all show at once.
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
    // This check is separate from the lists, so this message can appear alongside them.
    if (result.nothingToDo) {
        Text(strings(R.string.radio_program_nothing), color = boneDim, style = MaterialTheme.typography.labelMedium)
    }
}

// Clicking a checked channel moves it into the unchecked set; clicking it again takes it back out.
private fun toggleChannel(checked: Boolean, unchecked: SnapshotStateList<String>, key: ChannelKey) {
    // Only the name is stored, so keys that share a name are checked or unchecked together.
    // Removing a name that is absent leaves the list unchanged.
    if (checked) {
        unchecked.add(key.name)
    } else {
        unchecked.remove(key.name)
    }
}

private fun startProgramming(
    scope: CoroutineScope,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    session: RadioSession,
    chosen: List<ChannelKey>,
    plan: ChannelPlan,
    result: androidx.compose.runtime.MutableState<ProgramResult?>,
) {
    // The coroutine runs in the caller's scope, so programming is cancelled with that scope. Busy
    // is then never reset to false.
    scope.launch {
        writeBusy(busy, true)
        // The result is stored before busy is cleared, so the outcome is already in place when the
        // button label switches back.
        writeResult(result, session.program(chosen, plan))
        writeBusy(busy, false)
    }
}
