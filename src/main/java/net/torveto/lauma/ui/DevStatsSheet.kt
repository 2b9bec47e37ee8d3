/*
 * Renders a scrollable sheet with two switches that write straight through to SessionStore flags,
 * followed by a read-only summary of upload progress collected from a StateFlow. Each switch's
 * checked value lives in local Compose state seeded from the session, and every toggle updates
 * both that state and the session. The upload summary recomposes whenever the flow emits, and the
 * "last" age is measured against the caller-supplied now, so it only advances when now or the
 * state changes.
 */
package net.torveto.lauma.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.StateFlow
import net.torveto.lauma.R
import net.torveto.lauma.data.SessionStore
import net.torveto.lauma.domain.radio.UploadState
import net.torveto.lauma.ui.theme.bad
import net.torveto.lauma.ui.theme.bone
import net.torveto.lauma.ui.theme.boneDim
import net.torveto.lauma.ui.theme.ember
import net.torveto.lauma.ui.theme.inkLine

/**
 * The developer stats sheet: toggles for dev stats and crash reports, and the upload state.
 */
@Composable
fun DevStatsSheet(
    stats: StateFlow<UploadState>,
    session: SessionStore,
    now: Long,
    onDismiss: () -> Unit,
) {
    val s = LocalStringLookup.current
    val context = LocalContext.current
    // Keyed on context, so the formatter is rebuilt only when the context instance changes, not on
    // every recomposition.
    val fmt = remember(context) { Fmt(context.resources) }
    // Each emission from the flow triggers a recomposition of the summary lines below.
    val uploadState by stats.collectAsState()
    // Seeded from session.devStats only on first composition; a change made elsewhere to the
    // session flag while the sheet stays composed is not reflected here.
    var on by remember { mutableStateOf(session.devStats) }
    var crashOn by remember { mutableStateOf(session.crashReports) }
    LaumaSheet(s(R.string.dev_h), onDismiss) {
        Column(Modifier.verticalScroll(rememberScrollState())) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(s(R.string.dev_send), color = bone, style = MaterialTheme.typography.bodyMedium)
                    Text(s(R.string.dev_send_hint), color = boneDim, style = MaterialTheme.typography.labelMedium)
                }
                // The switch reads on, so the local write is what redraws it; the session write
                // persists the choice.
                Switch(checked = on, onCheckedChange = { on = it; session.devStats = it })
            }
            // The warning appears only while the switch is off and disappears as soon as it is
            // turned back on.
            if (!on) {
                Spacer(Modifier.height(8.dp))
                Text(s(R.string.dev_off), color = ember, style = MaterialTheme.typography.labelMedium)
            }
            Spacer(Modifier.height(14.dp))
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(s(R.string.crash_send), color = bone, style = MaterialTheme.typography.bodyMedium)
                    Text(s(R.string.crash_send_hint), color = boneDim, style = MaterialTheme.typography.labelMedium)
                }
                Switch(checked = crashOn, onCheckedChange = { crashOn = it; session.crashReports = it })
            }
            if (!crashOn) {
                Spacer(Modifier.height(8.dp))
                Text(s(R.string.crash_off), color = ember, style = MaterialTheme.typography.labelMedium)
            }
            Spacer(Modifier.height(14.dp))
            HorizontalDivider(color = inkLine)
            Spacer(Modifier.height(14.dp))
            Text(s(R.string.dev_scope), color = boneDim, style = MaterialTheme.typography.labelMedium)
            Spacer(Modifier.height(12.dp))
            Text(s(R.string.dev_sent, uploadState.uploaded), color = bone, style = MaterialTheme.typography.bodyMedium)
            // Shown only for a positive count, so zero hides the waiting line entirely.
            if (uploadState.pending > 0) {
                Text(s(R.string.dev_waiting, uploadState.pending), color = boneDim, style = MaterialTheme.typography.labelMedium)
            }
            // With no lastAt the never text is used; otherwise the age is now minus lastAt, e.g.
            // now 10000 and lastAt 4000 pass 6000 to fmt.age.
            Text(
                uploadState.lastAt?.let { s(R.string.dev_last, fmt.age(now - it)) } ?: s(R.string.dev_never),
                color = boneDim, style = MaterialTheme.typography.labelMedium,
            )
            // The error line and its spacer appear only when error is non-null.
            uploadState.error?.let {
                Spacer(Modifier.height(8.dp))
                Text(s(R.string.dev_error, it), color = bad, style = MaterialTheme.typography.labelMedium)
            }
        }
    }
}
