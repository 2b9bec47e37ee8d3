package net.torveto.lauma.ui

import androidx.lifecycle.ViewModel
import net.torveto.lauma.vm.MapViewModel

// Holds the [MapViewModel] in a [ViewModel] so it is closed when the host is cleared.
class MapViewModelHost(val vm: MapViewModel) : ViewModel() {
    /**
     * Closing vm here ties it to this ViewModel's clearing, not to each recomposition.
     */
    override fun onCleared() = vm.close()
}
