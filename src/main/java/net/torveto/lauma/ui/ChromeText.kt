package net.torveto.lauma.ui

import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.ui.unit.sp

/// Map-chrome text shrinks to fit instead of clipping with "...".
internal object ChromeText {
    /**
     * The largest step from 13 sp down to 10 sp that fits is used.
     */
    val medium = TextAutoSize.StepBased(minFontSize = 10.sp, maxFontSize = 13.sp)
}
