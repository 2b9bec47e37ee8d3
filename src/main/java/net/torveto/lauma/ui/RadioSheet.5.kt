package net.torveto.lauma.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import net.torveto.lauma.R
import net.torveto.lauma.domain.mesh.Radio
import net.torveto.lauma.domain.mesh.describe
import net.torveto.lauma.domain.radio.isCloudNodeName
import net.torveto.lauma.ui.theme.bad
import net.torveto.lauma.ui.theme.bone
import net.torveto.lauma.ui.theme.boneDim
import net.torveto.lauma.ui.theme.good
import net.torveto.lauma.ui.theme.warn

/**
 * Lays out a connected radio's name, identifiers, firmware, LoRa settings,
 * cloud status, heard count, disconnect button and channel slots.
 */
@Composable
private fun Connected(radio: Radio, heard: Int, onDisconnect: () -> Unit) {
    val s = LocalStringLookup.current
    Column(Modifier.testTag("radio.ready")) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Weight 1 gives this column the width left after the button, so long names wrap and
            // Disconnect stays on the right edge.
            Column(Modifier.weight(1f)) {
                // A radio with no reported name is titled by its hex id.
                Text(radio.name ?: radio.hex, style = MaterialTheme.typography.bodyLarge, color = bone, fontWeight = FontWeight.SemiBold)
                val modelLine = buildString {
                    // The line reads "<connected> · <hex>", or "<connected> · <hex> · <pioEnv>"
                    // once pioEnv is known.
                    append(s(R.string.radio_connected)).append(" · ").append(radio.hex)
                    // Which board this unit is.
                    radio.pioEnv?.let { append(" · ").append(it) }
                }
                Text(modelLine, style = MaterialTheme.typography.labelMedium, color = good)
                // Shown only once the device reports it.
                radio.firmwareVersion?.let {
                    Text(s(R.string.radio_firmware, it), style = MaterialTheme.typography.labelMedium, color = boneDim)
                }
                // Omitted until the radio reports LoRa settings.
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
            // Only calls back: disconnecting is up to the caller.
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
        for (i in 0 until 8) {
            // Slots are matched by their index field, not list position, so gaps or out-of-order
            // lists still land in the right row. On duplicates the first wins. Every row 0–7 is
            // drawn, and SlotText gets null where no slot has that index. Channels indexed 8 or
            // above are never shown.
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
