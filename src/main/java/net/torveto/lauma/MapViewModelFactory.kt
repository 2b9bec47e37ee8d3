/*
 * Assembles the map screen's MapViewModel from dependencies handed in at construction and wraps it
 * in a MapViewModelHost. In the shown Root composable, client is non-null only for a cloud
 * identity and profile only for a standalone one. The factory holds the references and passes them
 * through unchanged, in constructor order, on each create call.
 */
package net.torveto.lauma

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import kotlinx.coroutines.flow.StateFlow
import net.torveto.lauma.api.LaumaClient
import net.torveto.lauma.data.ConfigQueue
import net.torveto.lauma.data.RosterCache
import net.torveto.lauma.data.SessionStore
import net.torveto.lauma.domain.Contact
import net.torveto.lauma.domain.Message
import net.torveto.lauma.domain.MessageStore
import net.torveto.lauma.domain.PositionStore
import net.torveto.lauma.domain.Whereabouts
import net.torveto.lauma.domain.mesh.LinkState
import net.torveto.lauma.domain.mesh.MeshEvent
import net.torveto.lauma.domain.standalone.StandaloneProfile
import net.torveto.lauma.ui.MapViewModelHost
import net.torveto.lauma.vm.MapViewModel
import net.torveto.lauma.vm.MessageAlerts

/**
 * Builds the map screen's [MapViewModel], wrapped in a [MapViewModelHost].
 */
internal class MapViewModelFactory(
    private val client: LaumaClient?,
    private val session: SessionStore,
    private val roster: RosterCache,
    private val positions: PositionStore,
    private val heard: MessageStore,
    private val configs: ConfigQueue,
    private val meshNodes: StateFlow<Map<Long, MeshEvent.NodeSeen>>,
    private val contacts: StateFlow<Map<Long, Contact>>,
    private val radioState: StateFlow<LinkState>,
    private val transmit: suspend (String, String, String) -> Message,
    private val alerts: MessageAlerts,
    private val here: Whereabouts,
    private val profile: StandaloneProfile? = null,
) : ViewModelProvider.Factory {
    /**
     * modelClass is ignored and a MapViewModelHost is always returned, so the unchecked cast
     * matches only when the host type is requested, as Root does. The ViewModelStore caches the
     * result under Root's per-identity key, so create runs again only for a new key or after
     * store.clear().
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        MapViewModelHost(
            MapViewModel(
                client,
                session,
                roster,
                positions,
                heard,
                configs,
                meshNodes,
                contacts,
                radioState,
                transmit,
                alerts,
                here,
                profile,
            )
        ) as T
}
