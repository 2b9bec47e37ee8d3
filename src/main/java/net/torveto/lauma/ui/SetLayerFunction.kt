/*
 * Passes a layer name to the view model's setLayer as a callback.
 */
package net.torveto.lauma.ui

import net.torveto.lauma.vm.MapViewModel

internal class SetLayerFunction(private val vm: MapViewModel) : (String) -> Unit {
    override fun invoke(layer: String) = vm.setLayer(layer)
}
