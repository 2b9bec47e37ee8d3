/*
 * A suspending action that ignores the coroutine scope it receives and calls the view model's
 * refresh.
 */
package net.torveto.lauma.ui

import kotlinx.coroutines.CoroutineScope
import net.torveto.lauma.vm.MapViewModel

internal class RefreshAction(private val vm: MapViewModel) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        vm.refresh()
    }
}
