package net.torveto.lauma.vm

import net.torveto.lauma.domain.Account
import net.torveto.lauma.domain.Device
import net.torveto.lauma.domain.InfraNode
import net.torveto.lauma.domain.LatLon
import net.torveto.lauma.domain.MeshStatus
import net.torveto.lauma.domain.Message
import net.torveto.lauma.domain.Relative
import net.torveto.lauma.domain.TrackPoint
import net.torveto.lauma.domain.relativeTo

/** Everything the map screen renders, as one immutable value. */
data class MapState(
    val account: Account? = null,
    val devices: List<Device> = emptyList(),
    val mesh: MeshStatus? = null,
    val messages: List<Message> = emptyList(),
    val infra: List<InfraNode> = emptyList(),
    val selected: Long? = null,
    /** Position history of the selected node. */
    val track: List<TrackPoint> = emptyList(),
    /** Camera follows node updates. */
    val follow: Boolean = false,
    /** Camera re-centres on the phone's own position. */
    val followMe: Boolean = false,
    /** Phone position. Null ⇒ no fix, so [relativeTo] yields null. */
    val myPosition: LatLon? = null,
    /** Map layer, or null for the plain map. */
    val layerId: String? = null,
    /** Whether the infrastructure layer is switched on. Off by default. */
    val infraOnMap: Boolean = false,
    /** Wall clock, in epoch seconds. */
    val now: Long = 0L,
    /** Whether to warn that other devices' positions may be out of date. */
    val staleWarning: Boolean = false,
    /** Count of unread messages. */
    val unreadMessages: Int = 0,
    /** Whether the cloud is reachable. */
    val cloudUp: Boolean = true,
    /** Channel of the message sheet — null ⇒ all messages are shown. */
    val msgChannel: String? = null,
    val sending: Boolean = false,
    /** Why the last send failed. See [SendFailure]. */
    val sendFailure: SendFailure? = null,
    /** Messages this phone has sent. */
    val sent: Int = 0,
    /** Position records the devices have reported over the radio. */
    val radioPositions: Int = 0,
    /** Position window, in minutes. */
    val positionWindowMin: Int = POSITION_WINDOW_MIN,
    /** Channels reported by the radio, which may have no shared key. */
    val heardChannels: List<String> = emptyList(),
    /** The channel list is cached rather than read live. */
    val offline: Boolean = false,
    /** The phone is talking to the radio directly, without the cloud. */
    val standalone: Boolean = false,
    /** Wall-clock seconds of the last roster read, or null if none. */
    val rosterAt: Long? = null,
    /** Node ids whose configuration lacks the key. */
    val configNoKey: Set<Long> = emptySet(),
) {
    /**
     * This is null when the selected id matches no device. If ids repeat, the first match in list
     * order wins.
     */
    val selectedDevice: Device? get() = devices.firstOrNull { it.nodeId == selected }

    /** The open conversation — channel mode filters by channel. */
    val channelMessages: List<Message>
        get() = msgChannel?.let { ch -> messages.filter { it.channel == ch } } ?: messages

    /** Shared channels first, then heard channels that are not shared. */
    val msgChannels: List<String>
        get() {
            // With no account the shared list is empty, and the picker shows heard channels only.
            val shared = account?.sharedChannels?.map { it.name } ?: emptyList()
            // A heard channel whose name matches a shared one is dropped, so it is listed only
            // once, in its shared slot. For example, shared [A, B] and heard [B, C] give [A, B,
            // C]. Repeats within heardChannels itself are kept.
            return shared + heardChannels.filter { it !in shared }
        }

    /** True when the selected channel is one of the account's shared channels. */
    val canSend: Boolean get() {
        // In all-messages mode there is no target channel, so sending is off.
        val ch = msgChannel ?: return false
        // Heard-only channels appear in msgChannels but can't be sent on. With no account, nothing
        // can be sent.
        return account?.sharedChannels?.any { it.name == ch } ?: false
    }

    /** Bearing and range to [device], or null when either end lacks a fix. */
    fun relativeTo(device: Device): Relative? {
        val me = myPosition ?: return null
        val pos = device.position ?: return null
        // The result is measured from the phone towards the device, not the other way round.
        return relativeTo(me, pos.latLon)
    }
}
