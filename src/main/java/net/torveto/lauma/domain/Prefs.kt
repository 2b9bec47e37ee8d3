package net.torveto.lauma.domain

import net.torveto.lauma.domain.mesh.ChannelKey
import net.torveto.lauma.domain.mesh.TrackerKey

/**
 * The user's preferences.
 */
interface Prefs {
    /**
     * Id of the selected map layer.
     */
    var layerId: String?
    /**
     * Whether infra is shown on the map.
     */
    var infraOnMap: Boolean

    /** Whether to keep working offline. */
    var offline: Boolean

    /** Developer diagnostics. */
    var devStats: Boolean

    /** Whether to send crash reports. */
    var crashReports: Boolean

    /**
     * The message channel in use.
     */
    var msgChannel: String?

    /** What has been read per channel. */
    var msgSeen: List<ChannelRead>

    /** The channel keys we hold. */
    var channelKeys: List<ChannelKey>

    /** The shared tracker keys. */
    var trackerKeys: List<TrackerKey>
}
