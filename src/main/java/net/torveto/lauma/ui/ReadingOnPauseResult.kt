package net.torveto.lauma.ui

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope
import net.torveto.lauma.vm.MapViewModel

// Stops reading messages when the screen pauses or is disposed.
class ReadingOnPauseResult(
    private val scope: LifecycleResumePauseEffectScope,
    private val vm: MapViewModel,
) : LifecyclePauseOrDisposeEffectResult {
    /**
     * Runs on pause and on dispose, so message reading stops whichever happens first.
     */
    override fun runPauseOrOnDisposeEffect() {
        vm.readingMessages(false)
    }
}
