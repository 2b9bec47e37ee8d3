/*
 * A no-argument callback that toggles follow-me on the view model.
 */
package net.torveto.lauma.ui

import net.torveto.lauma.vm.MapViewModel

internal class ToggleFollowFunction(private val vm: MapViewModel) : () -> Unit {
    override fun invoke() {
        vm.toggleFollowMe()
    }
}
