package net.torveto.lauma.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import net.torveto.lauma.R
import net.torveto.lauma.domain.mesh.LoraSetting
import net.torveto.lauma.domain.mesh.Radio
import net.torveto.lauma.domain.mesh.mismatches
import net.torveto.lauma.domain.radio.LoraOutcome
import net.torveto.lauma.ui.theme.bad
import net.torveto.lauma.ui.theme.boneDim
import net.torveto.lauma.ui.theme.good
import net.torveto.lauma.ui.theme.warn

// Shows the LoRa mismatch list, the fix button and the outcome of the last fix attempt.
@Composable
private fun LoraCheck(radio: Radio, busy: Boolean, outcome: LoraOutcome?, onFix: () -> Unit) {
    val s = LocalStringLookup.current
    // A null mismatch list hides the whole card, even when a fix outcome is waiting to be shown.
    val wrong = radio.lora.mismatches() ?: return
    // With nothing wrong and no fix attempt reported, there is nothing to say, so the card is
    // skipped.
    if (wrong.isEmpty() && outcome == null) return
    Spacer(Modifier.height(12.dp))
    // The border turns good-coloured only when no mismatches remain, so just the outcome is shown.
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
            // Disabled while busy so a second fix cannot be started from this button until the
            // first one settles.
            Button(onClick = onFix, enabled = !busy) {
                Text(s(if (busy) R.string.radio_lora_fixing else R.string.radio_lora_fix))
            }
        }
        // The outcome is shown under the current list, not instead of it.
        when (val o = outcome) {
            null -> {}
            is LoraOutcome.Applied -> Text(
                s(R.string.radio_lora_applied),
                color = good,
                style = MaterialTheme.typography.labelMedium,
            )
            is LoraOutcome.StillWrong -> {
                // These names come from the outcome rather than the current radio state, so they
                // can differ from the list above.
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
        // This when has no else, so a new LoraSetting won't compile until it gets a label here.
        LoraSetting.REGION -> R.string.radio_lora_region
        LoraSetting.PRESET -> R.string.radio_lora_preset
        LoraSetting.BANDWIDTH -> R.string.radio_lora_bandwidth
        LoraSetting.SPREAD_FACTOR -> R.string.radio_lora_spread
        LoraSetting.CODING_RATE -> R.string.radio_lora_coding
        LoraSetting.CHANNEL_NUM -> R.string.radio_lora_channel_num
    }
