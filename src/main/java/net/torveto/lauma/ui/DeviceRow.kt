package net.torveto.lauma.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.torveto.lauma.R
import net.torveto.lauma.domain.Device
import net.torveto.lauma.domain.Relative
import net.torveto.lauma.map.FALLBACK_COLOUR
import net.torveto.lauma.ui.theme.bad
import net.torveto.lauma.ui.theme.bone
import net.torveto.lauma.ui.theme.boneDim
import net.torveto.lauma.ui.theme.ember
import net.torveto.lauma.ui.theme.good
import net.torveto.lauma.ui.theme.warn

/**
 * One member of the group. Tapping the row selects it; the Follow chip is a separate action with a
 * pressed state. The line-colour swatch and the hours label sit beside Follow.
 *
 * A selected configurable device shows a settings icon on the Follow row that opens [ConfigPanel]
 * below the row. The panel starts collapsed.
 */
@Composable
fun DeviceRow(
  device: Device,
  relative: Relative?,
  selected: Boolean,
  following: Boolean,
  now: Long,
  noKey: Boolean,
  onClick: () -> Unit,
  onFollow: () -> Unit,
  onInterval: (Int) -> Unit,
  onDebug: (Boolean) -> Unit,
) {
  val s = LocalStringLookup.current
  val fmt = LocalFmt.current
  val dead = device.isDead(now)
  val stale = device.position?.stale == true
  val quiet = device.isQuiet(now)
  // Dead takes priority over quiet, so a device that is both shows boneDim.
  val nameColor = when {
    dead -> boneDim
    quiet -> warn
    else -> bone
  }

  val nodeId = device.nodeId
  // Collapsed again whenever the device or the selection changes.
  var showConfig by remember(nodeId, selected) { mutableStateOf(false) }

  Column(
    modifier = Modifier
      .fillMaxWidth()
      .background(
        if (selected) ember.copy(alpha = 0.10f) else Color.Transparent,
        RoundedCornerShape(10.dp),
      )
      .clickable(onClick = onClick)
      .testTag("device.row")
      .padding(horizontal = 14.dp, vertical = 10.dp),
  ) {
    Row(verticalAlignment = Alignment.CenterVertically) {
      Box(
        modifier = Modifier
          .size(34.dp)
          .alpha(if (dead) 0.45f else if (stale) 0.7f else 1f)
          .background(parseColour(device.colour), CircleShape),
        contentAlignment = Alignment.Center,
      ) {
        Text(device.letter, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
      }
      Spacer(Modifier.width(12.dp))
      // Weight lets this column take whatever width the avatar and the right-hand column leave.
      Column(Modifier.weight(1f)) {
        // The two glyphs sit in the name Row, right after the name.
        Row(verticalAlignment = Alignment.CenterVertically) {
          Text(
            device.name,
            color = nameColor,
            style = MaterialTheme.typography.bodyLarge,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
          )
          if (device.noFix) {
            Spacer(Modifier.width(6.dp))
            NoFixIcon(s(R.string.dev_nofix))
          }
          val batt = device.battery
          if (batt != null && batt.charging) {
            Spacer(Modifier.width(6.dp))
            ChargingIcon(s(R.string.dev_charging))
          }
        }
        // Null entries are dropped before joining. If every entry is null the joined string is
        // empty, and the whole line is skipped.
        val hw = listOfNotNull(
          device.battery?.let { fmt.battery(it.percent, it.volts) },
          fmt.speed(device.position?.speedKmh),
          fmt.loss(device.lossPercent),
          fmt.hops(device.hops),
        ).joinToString(" · ")
        if (hw.isNotEmpty()) {
          Text(
            hw,
            style = MaterialTheme.typography.labelMedium,
            color = boneDim,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
          )
        }
      }
      Spacer(Modifier.width(10.dp))
      Column(horizontalAlignment = Alignment.End) {
        Text(fmt.relative(relative), style = MaterialTheme.typography.bodyLarge, color = nameColor, fontWeight = FontWeight.SemiBold)
        Text(fmt.ago(device.ageS(now)), style = MaterialTheme.typography.labelMedium, color = boneDim)
      }
    }

    if (selected) {
      Spacer(Modifier.height(8.dp))
      // Follow is highlighted while active; the swatch shows the track's line colour.
      Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
          s(R.string.dev_follow),
          color = if (following) ember else boneDim,
          style = MaterialTheme.typography.labelLarge,
          fontWeight = if (following) FontWeight.SemiBold else FontWeight.Normal,
          modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .clickable(onClick = onFollow)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        )
        Spacer(Modifier.width(10.dp))
        Box(
          modifier = Modifier
            .size(width = 16.dp, height = 3.dp)
            .background(parseColour(device.colour), RoundedCornerShape(2.dp)),
        )
        Spacer(Modifier.width(6.dp))
        Text(s(R.string.dev_track_hours), style = MaterialTheme.typography.labelMedium, color = boneDim)
        if (device.isConfigurable) {
          // Weighted spacer pushes the settings icon to the far end of the Follow row.
          Spacer(Modifier.weight(1f))
          // Tint: ember while open, boneDim when unknown or in sync, bad once the device gave up,
          // warn while not yet in sync.
          Icon(
            Icons.Filled.Settings,
            contentDescription = s(R.string.dev_settings),
            tint = when {
              showConfig -> ember
              device.config?.synced != false -> boneDim // unknown, or in sync: nothing to say
              // Reached only when synced is known to be false, so a device that gave up shows bad
              // rather than warn. Open state outranks both because showConfig is tested first.
              device.config?.gaveUp == true -> bad
              else -> warn
            },
            modifier = Modifier
              .clip(RoundedCornerShape(8.dp))
              .clickable { showConfig = !showConfig }
              .padding(horizontal = 10.dp, vertical = 6.dp)
              .size(20.dp),
          )
        }
      }
    }
    // The selected and isConfigurable checks are repeated here, so the panel also disappears if
    // the device stops being configurable while showConfig is still true.
    if (selected && device.isConfigurable && showConfig) {
      Spacer(Modifier.height(10.dp))
      ConfigPanel(device.config, noKey, onInterval, onDebug)
    }
  }
}

/**
 * #RRGGBB from the device record → Compose Color. A malformed value falls back to a fixed colour
 * rather than crashing the list.
 *
 * `Throwable`, not `IllegalArgumentException`: `Color.parseColor` throws
 * `StringIndexOutOfBoundsException` on some inputs.
 */
fun parseColour(raw: String): Color = try {
  // Color(Int) reads the result as ARGB, so a six-digit value comes out fully opaque.
  Color(android.graphics.Color.parseColor(raw))
} catch (t: Throwable) {
  // Reached for any parse failure, including an empty string, so every row still gets a swatch and
  // avatar colour.
  Color(FALLBACK_COLOUR)
}

/**
 * Filled lightning bolt on a 16-unit grid, tinted [good].
 */
@Composable
private fun ChargingIcon(label: String) {
  Canvas(
    Modifier
      .size(15.dp)
      .semantics { contentDescription = label },
  ) {
    // One grid unit in pixels. minDimension keeps the shape inside the canvas if it isn't square.
    // For example, 15.dp at density 2 is 30 px, so u = 1.875 and the tip at 9.6 lands at 18 px.
    val u = this.size.minDimension / 16f
    drawPath(
      path = Path().apply {
        moveTo(9.6f * u, 1.5f * u)
        lineTo(4.2f * u, 9.2f * u)
        lineTo(7.4f * u, 9.2f * u)
        lineTo(6.4f * u, 14.5f * u)
        lineTo(11.8f * u, 6.8f * u)
        lineTo(8.6f * u, 6.8f * u)
        close()
      },
      color = good,
    )
  }
}

/**
 * Location pin with a slash through it, on a 16-unit grid, tinted [warn].
 */
@Composable
private fun NoFixIcon(label: String) {
  Canvas(
    Modifier
      .size(15.dp)
      .semantics { contentDescription = label },
  ) {
    // Same 16-unit scaling as ChargingIcon, so both glyphs line up at 15.dp.
    val u = this.size.minDimension / 16f
    // Stroke width scales with u, so the outline keeps its weight at any size.
    val stroke = Stroke(width = 1.5f * u, cap = StrokeCap.Round, join = StrokeJoin.Round)
    // M8 2.2 C10.4 2.2 12.3 4.1 12.3 6.4 C12.3 9.4 8 13.8 8 13.8 C8 13.8 3.7 9.4 3.7
    // 6.4 C3.7 4.1 5.6 2.2 8 2.2 Z — a location pin — and the 1.5 slash from 3,13 to 13,3.
    drawPath(
      path = Path().apply {
        moveTo(8f * u, 2.2f * u)
        cubicTo(10.4f * u, 2.2f * u, 12.3f * u, 4.1f * u, 12.3f * u, 6.4f * u)
        cubicTo(12.3f * u, 9.4f * u, 8f * u, 13.8f * u, 8f * u, 13.8f * u)
        cubicTo(8f * u, 13.8f * u, 3.7f * u, 9.4f * u, 3.7f * u, 6.4f * u)
        cubicTo(3.7f * u, 4.1f * u, 5.6f * u, 2.2f * u, 8f * u, 2.2f * u)
        close()
      },
      color = warn,
      style = stroke,
    )
    // Drawn after the pin so the slash lies on top of the outline.
    drawLine(
      color = warn,
      start = Offset(3f * u, 13f * u),
      end = Offset(13f * u, 3f * u),
      strokeWidth = 1.5f * u,
      cap = StrokeCap.Round,
    )
  }
}
