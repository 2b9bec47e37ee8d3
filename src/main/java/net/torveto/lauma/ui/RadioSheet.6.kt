package net.torveto.lauma.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import net.torveto.lauma.R
import net.torveto.lauma.domain.mesh.MeshEvent
import net.torveto.lauma.ui.theme.bone
import net.torveto.lauma.ui.theme.boneDim

// Label for one channel slot: its name (a dash when blank), marked when primary,
// or the "free" text when the slot is empty or disabled.
@Composable
private fun SlotText(slot: MeshEvent.ChannelSlot?) {
    val s = LocalStringLookup.current
    // A disabled slot reads as free even when it still has a name, so users see it as available.
    if (slot == null || slot.disabled) {
        Text(
            s(R.string.radio_slot_free),
            color = boneDim,
            style = MaterialTheme.typography.labelMedium,
        )
    } else {
        // Whitespace-only names count as blank too, so the label never renders empty.
        val label = slot.name.ifBlank { "—" }
        Text(
            buildString {
                append(label)
                if (slot.primary) append(" · ").append(s(R.string.radio_slot_primary))
            },
            color = bone,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}
