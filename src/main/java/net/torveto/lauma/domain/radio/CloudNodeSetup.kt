package net.torveto.lauma.domain.radio

import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.first

import net.torveto.lauma.domain.Log
import net.torveto.lauma.domain.mesh.Admin
import net.torveto.lauma.domain.mesh.LinkState

private const val TAG = "LaumaBle"

/**
 * True when the node name starts with [CLOUD_NODE_PREFIX], ignoring case.
 */
fun isCloudNodeName(name: String?): Boolean =
    name?.lowercase()?.startsWith(CLOUD_NODE_PREFIX) == true

/**
 * Writes the cloud node's WiFi credentials as a new network config.
 *
 * The node restarts after accepting the config, so the link leaving the
 * ready state within the timeout is taken as the write having landed;
 * otherwise the outcome is reported as unconfirmed.
 */
suspend fun RadioSession.setWifi(ssid: String, psk: String): WifiOutcome {
    val radio = (state.value as? LinkState.Ready)?.radio
        ?: error("no node connected")
    // The write passes the node's current network config, so it fails without one.
    val network = radio.network ?: error("this node never sent its network config")

    admin(radio.nodeNum, Admin.setNetwork(network.raw, ssid, psk))

    val dropped = withTimeoutOrNull(NODE_DROP_MS) {
        // Any non-ready state counts as the restart, including a drop for some other reason.
        state.first { it !is LinkState.Ready }
    }
    return if (dropped != null) {
        Log.i(TAG, "cloud node restarting after network config write")
        WifiOutcome.Written
    } else {
        WifiOutcome.NotConfirmed
    }
}

/**
 * Keep this lowercase, since names are lowercased before the prefix check and an uppercase prefix
 * would never match.
 */
const val CLOUD_NODE_PREFIX = "lauma-cloud-"
private const val NODE_DROP_MS = 20_000L
