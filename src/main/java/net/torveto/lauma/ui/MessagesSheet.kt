/*
 * Renders a sheet that lists one channel's messages and, when sending is allowed, a composer under
 * them. MessagesSheet reads everything from a single MapState and hands channel picks, sends and
 * dismissal back through callbacks. The draft text is held in saved state here and is cleared by
 * watching the sent counter, not when the button is pressed. Compose works out the remaining byte
 * budget with bytesLeft and the delivery path with sendRoute, and both decide whether the send
 * button is enabled. Send failures come in as state.sendFailure and sendFailureText turns them
 * into text, while MessageRow draws each message.
 */
package net.torveto.lauma.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Sensors
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import net.torveto.lauma.R
import net.torveto.lauma.domain.Message
import net.torveto.lauma.domain.MessageOrigin
import net.torveto.lauma.domain.SendRoute
import net.torveto.lauma.domain.bytesLeft
import net.torveto.lauma.domain.sendRoute
import net.torveto.lauma.ui.theme.bad
import net.torveto.lauma.ui.theme.bone
import net.torveto.lauma.ui.theme.boneDim
import net.torveto.lauma.ui.theme.ember
import net.torveto.lauma.ui.theme.warn
import net.torveto.lauma.vm.MapState
import net.torveto.lauma.vm.SendFailure

/** The remaining byte count is shown once this many or fewer bytes are left. */
private const val CLOSE = 40

/**
 * One channel's board at a time, plus a composer that counts its bytes as
 * you type. Where the message goes is [sendRoute]'s call; a radio route is
 * told to the user.
 */
@Composable
internal fun MessagesSheet(
    state: MapState,
    radioReady: Boolean,
    onSelectChannel: (String) -> Unit,
    onSend: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    val strings = LocalStringLookup.current
    val fmt = LocalFmt.current
    val me = state.account
    val channels = state.msgChannels
    var draft by rememberSaveable { mutableStateOf("") }
    // The draft is cleared only when the sent count rises past the one this sheet last saw, so a
    // restored draft survives the effect's run on first composition.
    var seenSent by rememberSaveable { mutableStateOf(state.sent) }
    LaunchedEffect(state.sent) {
        // Example: seenSent is 3 and a send raises state.sent to 4, so the draft is cleared and
        // seenSent becomes 4. On first composition both values are equal, so a restored draft is
        // left alone.
        if (state.sent > seenSent) draft = ""
        seenSent = state.sent
    }

    LaumaSheet(strings(R.string.msg_h), onDismiss = onDismiss) {
        Column {
            // Which board you are reading, shown once there is more than one.
            if (channels.size >= 2) {
                Row(
                    Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    channels.forEach { channel ->
                        FilterChip(
                            selected = channel == state.msgChannel,
                            onClick = { onSelectChannel(channel) },
                            label = { Text(channel) },
                        )
                    }
                }
                Spacer(Modifier.height(10.dp))
            }

            val messages = state.channelMessages
            if (messages.isEmpty()) {
                Text(strings(R.string.msg_empty), color = boneDim, style = MaterialTheme.typography.bodyMedium)
            } else {
                // A weight without fill lets the list grow only as far as its content, at most up
                // to the space left over, so the composer below stays on the sheet.
                LazyColumn(Modifier.weight(1f, fill = false)) {
                    // Keying rows by message.key keeps each row's identity when messages are
                    // inserted or reordered, so every key must be unique within the list.
                    items(messages.size, key = { messages[it].key }) { index ->
                        MessageRow(messages[index], me?.username.orEmpty(), state.msgChannel, state.now, fmt)
                    }
                }
            }
            Spacer(Modifier.height(10.dp))

            // When sending is not allowed, the note explains why: no channel is selected, or the
            // selected one is read-only. The early return then leaves out the composer entirely.
            if (!state.canSend) {
                Text(
                    strings(if (state.msgChannel == null) R.string.msg_none else R.string.msg_read_only),
                    color = boneDim,
                    style = MaterialTheme.typography.labelMedium,
                )
                return@Column
            }

            // The send lambda reads draft when it is clicked, so it sends the latest text. With no
            // account, the username is empty and the byte limit is 0.
            Compose(
                draft,
                { draft = it },
                me?.username.orEmpty(),
                me?.messageMaxBytes ?: 0,
                state,
                radioReady,
                { onSend(draft) },
            )
        }
    }
}

@Composable
private fun Compose(
    draft: String,
    onDraft: (String) -> Unit,
    username: String,
    maxBytes: Int,
    state: MapState,
    radioReady: Boolean,
    onSend: () -> Unit,
) {
    val strings = LocalStringLookup.current
    val left = bytesLeft(username, draft, maxBytes)
    // The route decides two things: a RADIO route adds a warning note, and NONE disables the send
    // button below.
    val route = sendRoute(state.offline, state.cloudUp, radioReady)
    val routeNote = if (route == SendRoute.RADIO) {
        // The offline case gets its own wording so the user can tell a forced radio send from one
        // picked while the cloud is reachable.
        if (state.offline) strings(R.string.msg_offline_radio) else strings(R.string.msg_by_radio)
    } else {
        null
    }
    if (routeNote != null) {
        Text(routeNote, color = warn, style = MaterialTheme.typography.labelMedium)
        Spacer(Modifier.height(6.dp))
    }

    // The failure text stays on screen for as long as state carries a sendFailure, and it appears
    // above the text field.
    state.sendFailure?.let { why ->
        Text(
            sendFailureText(why, strings),
            color = bad,
            style = MaterialTheme.typography.labelMedium,
        )
        Spacer(Modifier.height(6.dp))
    }

    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(
            value = draft,
            onValueChange = onDraft,
            modifier = Modifier.weight(1f),
            enabled = !state.sending,
            label = { Text(strings(R.string.msg_write)) },
            supportingText = if (left <= CLOSE) {
                { Text(strings(R.string.msg_left, left), color = if (left < 0) bad else boneDim) }
            } else {
                null
            },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
            maxLines = 3,
        )
        Button(
            onClick = onSend,
            modifier = Modifier.padding(start = 8.dp),
            enabled = !state.sending && left >= 0 && draft.isNotBlank() && route != SendRoute.NONE,
        ) { Text(strings(R.string.msg_send)) }
    }
}

/** The text shown for a refused or undeliverable send. */
private fun sendFailureText(why: SendFailure, strings: Strings): String = when (why) {
    SendFailure.RateLimited -> strings(R.string.msg_ratelimit)
    // Both of these failures get the same no-radio message.
    SendFailure.NoRadio, SendFailure.Nowhere -> strings(R.string.msg_no_radio)
    SendFailure.NoChannel -> strings(R.string.msg_no_channel)
    SendFailure.CloudDown -> strings(R.string.err_offline)
    SendFailure.RadioFailed -> strings(R.string.msg_radio_failed)
    is SendFailure.Refused -> when (why.code) {
        "too_long" -> strings(R.string.err_too_long)
        "empty" -> strings(R.string.err_empty)
        "channel_not_shared" -> strings(R.string.err_channel_not_shared)
        "channel_not_yours" -> strings(R.string.err_channel_not_yours)
        else -> why.message.ifBlank { strings(R.string.msg_failed) }
    }
}

@Composable
private fun MessageRow(message: Message, me: String, filteredChannel: String?, now: Long, fmt: Fmt) {
    val strings = LocalStringLookup.current
    // The result only changes the sender's colour, which is ember for the user's own messages.
    val mine = message.isMine(me)
    Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        Row(Modifier.fillMaxWidth()) {
            // The name falls back from senderUser to sender, and then to a question mark when
            // neither is set.
            Text(message.senderUser ?: message.sender ?: "?", color = if (mine) ember else bone, style = MaterialTheme.typography.labelLarge)
            // Name the board only when the list is not filtered to one.
            if (filteredChannel == null && !message.channel.isNullOrBlank()) {
                Text(" · ${message.channel}", color = boneDim, style = MaterialTheme.typography.labelMedium)
            }
            Spacer(Modifier.weight(1f))
            // Heard by this device's own radio.
            if (message.heardHere) {
                Icon(
                    Icons.Filled.Sensors,
                    strings(R.string.msg_heard_here),
                    Modifier.size(13.dp).align(Alignment.CenterVertically),
                    boneDim.copy(alpha = 0.55f),
                )
                Spacer(Modifier.width(5.dp))
            }
            // The age is measured against state.now rather than a fresh clock reading, so the
            // label updates when the state brings in a new now.
            Text(fmt.ago(now - message.timestamp), color = boneDim, style = MaterialTheme.typography.labelMedium)
        }
        Spacer(Modifier.height(3.dp))
        Text(message.text, color = bone, style = MaterialTheme.typography.bodyMedium)
        // Delivery state: undelivered, or arrived over radio.
        if (message.sentError != null) {
            Text(strings(R.string.msg_undelivered), color = bad, style = MaterialTheme.typography.labelMedium)
        } else if (message.origin == MessageOrigin.RADIO) {
            Text(strings(R.string.msg_via_radio), color = boneDim, style = MaterialTheme.typography.labelMedium)
        }
    }
}
