/*
 * Represents the app's identity as cloud or standalone, each carrying an Account, and builds a
 * local Account from a standalone profile. That Account takes the caller's position or
 * DEFAULT_BASE and all built-in tile layers, with the first as default.
 */
package net.torveto.lauma.domain.standalone

import net.torveto.lauma.domain.Account
import net.torveto.lauma.domain.LatLon
import net.torveto.lauma.domain.SharedChannel
import net.torveto.lauma.domain.TileLayer

/**
 * Who the app believes it is, resolved at cold start.
 */
sealed interface Identity {
    val account: Account

    data class Cloud(override val account: Account) : Identity
    /**
     * Keeps the profile alongside the Account derived from it.
     */
    data class Standalone(override val account: Account, val profile: StandaloneProfile) : Identity
}

/**
 * Base position used when no location is given.
 */
val DEFAULT_BASE = LatLon(65.25461168653811, 26.409282840159126)

fun StandaloneProfile.standaloneAccount(here: LatLon? = null): Account {
    // Channel names feed two list arguments and the shared channels; ids come from list position,
    // so ["a","b"] gives SharedChannel(0,"a") and SharedChannel(1,"b"), and duplicate names are
    // kept.
    val names = channels.map { it.name }
    return Account(
        0L,
        username,
        "standalone",
        names,
        names,
        here ?: DEFAULT_BASE,
        BUILTIN_TILE_LAYERS,
        BUILTIN_TILE_LAYERS.first().id,
        names.mapIndexed { i, n -> SharedChannel(i.toLong(), n) },
    )
}

/** Built-in tile layers; the first one is the default. */
val BUILTIN_TILE_LAYERS: List<TileLayer> = listOf(
    TileLayer("maastokartta", "Maastokartta (MML)", 18, "© Maanmittauslaitos"),
    TileLayer("taustakartta", "Taustakartta (MML)", 18, "© Maanmittauslaitos"),
    TileLayer("ortokuva", "Ilmakuva (MML)", 18, "© Maanmittauslaitos"),
    TileLayer("topo", "OpenTopoMap", 17, "© OpenTopoMap (CC-BY-SA), © OpenStreetMap"),
    TileLayer("osm", "OpenStreetMap", 19, "© OpenStreetMap"),
)
