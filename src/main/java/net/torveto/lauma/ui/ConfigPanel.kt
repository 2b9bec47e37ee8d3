/*
 * Renders a settings panel for a tracker's reporting interval and debug flag, and shows how far
 * each choice has been synced. ConfigPanel reads a string lookup and a formatter from composition
 * locals, gets the interval heading from configStatus and draws the preset and on/off chips
 * through Chip, whose look encodes selected versus synced. Taps only call onInterval or onDebug.
 * The panel keeps no state of its own and redraws from whatever config is passed in next. Radio
 * retry progress, a missing-key warning and any errors are added below when present.
 */
package net.torveto.lauma.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import net.torveto.lauma.R
import net.torveto.lauma.domain.INTERVAL_PRESETS
import net.torveto.lauma.domain.SyncState
import net.torveto.lauma.domain.TrackerConfig
import net.torveto.lauma.ui.theme.bad
import net.torveto.lauma.ui.theme.bone
import net.torveto.lauma.ui.theme.boneDim
import net.torveto.lauma.ui.theme.ember
import net.torveto.lauma.ui.theme.good
import net.torveto.lauma.ui.theme.ink
import net.torveto.lauma.ui.theme.inkLine
import net.torveto.lauma.ui.theme.warn
import net.torveto.lauma.vm.DEFAULT_INTERVAL_S

/**
 * Config panel: the state and sync progress of the reporting interval and debug setting
 * [TrackerConfig], with the interval presets [INTERVAL_PRESETS] and the debug switch in place.
 */
@Composable
fun ConfigPanel(
    config: TrackerConfig?,
    noKey: Boolean,
    onInterval: (Int) -> Unit,
    onDebug: (Boolean) -> Unit,
) {
    // The lookup and formatter are read here and passed to configStatus as plain values, because
    // configStatus is not composable and cannot read composition locals itself.
    val s = LocalStringLookup.current
    val f = LocalFmt.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.Black.copy(alpha = 0.25f), RoundedCornerShape(10.dp))
            .padding(12.dp),
    ) {
        // A null config gives the default-interval text in the dim colour; otherwise the text and
        // colour follow config.state.
        val (headline, headlineColor) = configStatus(config, s, f)
        Header(s(R.string.cfg_interval), headline, headlineColor)

        Spacer(Modifier.height(8.dp))
        // With no config yet, the chip for DEFAULT_INTERVAL_S is marked selected but is never
        // confirmed, so it shows only as an ember outline.
        val selected = config?.intervalS ?: DEFAULT_INTERVAL_S
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // If intervalS matches none of the presets, no chip is highlighted at all.
            INTERVAL_PRESETS.forEach { preset ->
                Chip(
                    label = f.interval(preset),
                    selected = preset == selected,
                    // Filled when selected and synced; only the outline while not yet synced.
                    confirmed = config?.synced == true,
                ) { onInterval(preset) }
            }
        }

        Spacer(Modifier.height(14.dp))
        // A null config counts as debug off.
        val debugOn = config?.debug == true
        Header(
            s(R.string.cfg_service),
            s(if (debugOn) R.string.cfg_debug_on else R.string.cfg_debug_off),
            when {
                // Debug off is always dim, whatever the sync state; debug on is good once synced
                // and warn until then.
                !debugOn -> boneDim
                config?.synced == true -> good
                else -> warn
            },
        )
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Both debug chips use the same synced flag as the interval chips, so one flag covers
            // both settings.
            Chip(label = s(R.string.cfg_off), selected = !debugOn, confirmed = config?.synced == true) { onDebug(false) }
            Chip(label = s(R.string.cfg_on), selected = debugOn, confirmed = config?.synced == true) { onDebug(true) }
        }

        // Progress of the radio link's retries, shown only once it has been tried.
        config?.radio?.takeIf { it.attempts > 0 }?.let { radio ->
            Spacer(Modifier.height(10.dp))
            // When lastTryAgeS is null the suffix is empty, and the line shows only the attempt
            // counts.
            val ago = radio.lastTryAgeS?.let { a -> s(R.string.cfg_since, f.age(a)) }.orEmpty()
            Text(
                text = s(R.string.cfg_radio, radio.attempts, radio.maxAttempts) + ago,
                color = boneDim,
                style = MaterialTheme.typography.labelMedium,
            )
        }

        // This warning depends only on noKey, so it also appears while config is still null.
        if (noKey) {
            Spacer(Modifier.height(10.dp))
            Text(
                text = s(R.string.cfg_no_key),
                color = bad,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        // Errors reported by the server or the radio; each shows as a line only when set.
        listOfNotNull(
            config?.lastError,
            config?.radio?.error,
        ).forEach { err ->
            Spacer(Modifier.height(10.dp))
            // The server error is listed before the radio error, following their order in
            // listOfNotNull.
            Text(text = err, color = bad, style = MaterialTheme.typography.labelMedium)
        }
    }
}

@Composable
private fun Header(label: String, state: String, colour: Color) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = bone, style = MaterialTheme.typography.labelLarge)
        // The weighted spacer takes the free width and pushes the state text to the right edge.
        Spacer(Modifier.weight(1f))
        Text(state, color = colour, style = MaterialTheme.typography.labelMedium)
    }
}

/**
 * A chip has three looks: selected and confirmed gives an ember fill with ink text; selected but
 * unconfirmed gives an inkLine fill with a 1.5dp ember border and ember text; unselected gives an
 * inkLine fill with no visible border and bone text.
 */
@Composable
private fun Chip(
    label: String,
    selected: Boolean,
    confirmed: Boolean,
    onClick: () -> Unit,
) {
    // Filled when selected and confirmed; only the outline when selected but not yet confirmed.
    val filled = selected && confirmed
    val textColor = if (filled) ink else if (selected) ember else bone
    val weight = if (selected) FontWeight.SemiBold else FontWeight.Normal
    // Clipping comes before the background so the fill is rounded. Padding is added after
    // clickable, so the padded area is both filled and tappable.
    val chipBody = Modifier
        .clip(RoundedCornerShape(8.dp))
        .background(if (filled) ember else inkLine)
        .border(
            if (selected && !confirmed) 1.5.dp else 0.dp,
            if (selected && !confirmed) ember else Color.Transparent,
            RoundedCornerShape(8.dp),
        )
        .clickable(onClick = onClick)
    Text(
        text = label,
        modifier = chipBody.padding(horizontal = 14.dp, vertical = 10.dp),
        color = textColor,
        fontWeight = weight,
        style = MaterialTheme.typography.labelLarge,
    )
}

/**
 * The status text and colour to the right of the interval heading.
 */
private fun configStatus(config: TrackerConfig?, s: Strings, f: Fmt): Pair<String, Color> {
    if (config == null) return s(R.string.cfg_interval_default) to boneDim
    val want = s(R.string.cfg_interval_want, f.interval(config.intervalS))
    // The when is used as a value, so it must cover every SyncState entry; a new state needs a
    // branch here.
    return when (config.state) {
        SyncState.CONFIRMED ->
            want + s(R.string.cfg_confirmed, f.age(config.confirmedAgeS)) to good
        SyncState.GAVE_UP ->
            want + s(R.string.cfg_failed, config.attempts) to bad
        SyncState.QUEUED ->
            want + s(R.string.cfg_pending) to warn
        SyncState.WAITING -> {
            // The "since" part is left out until a first try has recorded an age, e.g. only
            // "waiting 2 of 5" is shown.
            val ago = config.lastTryAgeS?.let { s(R.string.cfg_since, f.age(it)) }.orEmpty()
            want + s(R.string.cfg_waiting, config.attempts, config.maxAttempts) + ago to warn
        }
    }
}
