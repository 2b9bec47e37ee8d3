package net.torveto.lauma.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/// Lauma's palette: dark ink surfaces, bone text, ember accent, and the three status colours.
val ink = Color(0xFF14171A)
val inkRaise = Color(0xFF1F2428)
val inkLine = Color(0xFF353C42)
val bone = Color(0xFFEDE6D6)
val boneDim = Color(0xFFA9A293)
val ember = Color(0xFFE8793A)
val good = Color(0xFF5DBB63)
val bad = Color(0xFFE0554B)
val warn = Color(0xFFE8B83A)

@Composable
fun LaumaTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = ember,
            onPrimary = ink,
            background = ink,
            onBackground = bone,
            surface = inkRaise,
            onSurface = bone,
            onSurfaceVariant = boneDim,
            outline = inkLine,
            error = bad,
        ),
        content = content,
    )
}
