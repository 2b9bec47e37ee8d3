package net.torveto.lauma.ui

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Navigation
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.LifecycleStartEffect
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import net.torveto.lauma.R
import net.torveto.lauma.data.LocationSource
import net.torveto.lauma.data.SessionStore
import net.torveto.lauma.domain.Account
import net.torveto.lauma.domain.Device
import net.torveto.lauma.domain.LinkMode
import net.torveto.lauma.domain.MeshHealth
import net.torveto.lauma.domain.linkMode
import net.torveto.lauma.domain.mesh.LinkState
import net.torveto.lauma.domain.radio.RadioSession
import net.torveto.lauma.domain.radio.UploadState
import net.torveto.lauma.map.CentreRequest
import net.torveto.lauma.map.LaumaMap
import net.torveto.lauma.map.OfflineTiles
import net.torveto.lauma.ui.theme.bad
import net.torveto.lauma.ui.theme.bone
import net.torveto.lauma.ui.theme.boneDim
import net.torveto.lauma.ui.theme.ember
import net.torveto.lauma.ui.theme.good
import net.torveto.lauma.ui.theme.ink
import net.torveto.lauma.ui.theme.inkRaise
import net.torveto.lauma.ui.theme.warn
import net.torveto.lauma.vm.MapViewModel

/**
 * The map with its chrome: mesh status, link mode and warnings on top, the map buttons at the
 * side, the device list at the bottom, and the menu that opens each [Sheet].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MapScreen(
    vm: MapViewModel,
    account: Account,
    location: LocationSource,
    radio: RadioSession,
    heard: StateFlow<Int>,
    statsState: StateFlow<UploadState>,
    session: SessionStore,
    offlineTiles: OfflineTiles,
    resolveTemplate: (String) -> String,
    language: String,
    onLanguage: (String) -> Unit,
) {
    val s = LocalStringLookup.current
    val state by vm.state.collectAsState()
    val link by radio.state.collectAsState()
    val radioReady = link is LinkState.Ready
    val scope = rememberCoroutineScope()

    var sheet by remember { mutableStateOf(Sheet.NONE) }
    var menuOpen by remember { mutableStateOf(false) }
    var layersOpen by remember { mutableStateOf(false) }
    var refreshing by remember { mutableStateOf(false) }
    var listPx by remember { mutableIntStateOf(0) }
    var centre by remember { mutableStateOf<CentreRequest?>(null) }

    // The account as the cloud last gave it; until then the one we started with.
    val acct = state.account ?: account
    val layer = acct.tileLayers.firstOrNull { it.id == state.layerId }
        ?: acct.tileLayers.firstOrNull { it.id == acct.defaultLayer }
    val template = layer?.let { resolveTemplate(it.id) }

    // ---- The phone's position: started while the screen is, once the permission is there. ----
    var granted by remember { mutableStateOf(location.hasPermission()) }
    var needLocation by remember { mutableStateOf(false) }
    // What to do once the permission is granted: centre, or follow me.
    var pending by remember { mutableStateOf<(() -> Unit)?>(null) }
    // Centre on the phone as soon as its position is known.
    var locating by remember { mutableStateOf(false) }
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        granted = ok
        needLocation = !ok
        if (ok) pending?.invoke()
        pending = null
    }
    fun withLocation(action: () -> Unit) {
        granted = location.hasPermission()
        if (granted) {
            needLocation = false
            action()
        } else {
            pending = action
            needLocation = true
            ask.launch(Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }
    LifecycleStartEffect(granted) {
        if (granted) location.start()
        onStopOrDispose { location.stop() }
    }
    LaunchedEffect(location) { location.position.collect(MyPositionCollector(vm)) }
    LaunchedEffect(locating, state.myPosition) {
        val at = state.myPosition
        if (locating && at != null) {
            centre = CentreRequest(at)
            locating = false
        }
    }
    // Offline maps keep squares around the phone of the layer shown.
    LaunchedEffect(state.myPosition, layer, template) {
        offlineTiles.sample(state.myPosition)
        offlineTiles.update(state.myPosition, layer, template)
    }

    // While the messages sheet shows, everything in it counts as read.
    if (sheet == Sheet.MESSAGES) {
        LifecycleResumeEffect(vm) {
            vm.readingMessages(true)
            ReadingOnPauseResult(this, vm)
        }
    }

    val mode = linkMode(state.cloudUp && !state.offline, radioReady)
    val mesh = state.mesh
    val selected = state.selectedDevice
    val followTarget = when {
        state.followMe -> state.myPosition
        state.follow -> selected?.position?.latLon
        else -> null
    }

    Box(Modifier.fillMaxSize().background(ink)) {
        LaumaMap(
            layer = layer,
            tileUrlTemplate = template,
            devices = state.devices,
            infra = state.infra,
            showInfra = state.infraOnMap,
            track = state.track,
            trackColour = selected?.colour,
            myPosition = state.myPosition,
            followTarget = followTarget,
            centreOn = centre,
            initialCentre = state.myPosition ?: acct.base,
            bottomInsetPx = listPx,
            onDeviceClick = vm::select,
            // Moving the map by hand stops following.
            onUserMovedMap = {
                if (state.followMe) ToggleFollowFunction(vm)()
                if (state.follow) state.selected?.let(vm::follow)
            },
            modifier = Modifier.fillMaxSize(),
        )

        Column(
            Modifier.fillMaxWidth().statusBarsPadding().padding(8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box {
                    IconButton(onClick = { menuOpen = true }, modifier = Modifier.background(inkRaise, CircleShape)) {
                        BadgedBox(badge = {
                            if (state.unreadMessages > 0) Badge(containerColor = ember) { Text("${state.unreadMessages}") }
                        }) {
                            Icon(Icons.Filled.Menu, contentDescription = s(R.string.map_menu), tint = bone)
                        }
                    }
                    DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                        fun open(to: Sheet) {
                            menuOpen = false
                            sheet = to
                        }
                        val unread = if (state.unreadMessages > 0) " (${state.unreadMessages})" else ""
                        DropdownMenuItem(text = { Text(s(R.string.msg_h) + unread) }, onClick = { open(Sheet.MESSAGES) })
                        DropdownMenuItem(text = { Text(s(R.string.adopt_h)) }, onClick = { open(Sheet.ADOPT) })
                        DropdownMenuItem(text = { Text(s(R.string.infra_h)) }, onClick = { open(Sheet.INFRA) })
                        DropdownMenuItem(text = { Text(s(R.string.radio_h)) }, onClick = { open(Sheet.RADIO) })
                        DropdownMenuItem(text = { Text(s(R.string.maps_h)) }, onClick = { open(Sheet.MAPS) })
                        DropdownMenuItem(text = { Text(s(R.string.dev_h)) }, onClick = { open(Sheet.DEV) })
                        DropdownMenuItem(text = { Text(s(R.string.lang_switch)) }, onClick = {
                            menuOpen = false
                            onLanguage(otherLanguage(language))
                        })
                        DropdownMenuItem(text = { Text(s(R.string.act_logout)) }, onClick = {
                            menuOpen = false
                            vm.logout()
                        })
                    }
                }
                Spacer(Modifier.width(8.dp))
                Surface(color = inkRaise, shape = RoundedCornerShape(10.dp), modifier = Modifier.weight(1f)) {
                    Column(Modifier.padding(horizontal = 10.dp, vertical = 6.dp)) {
                        if (mesh != null) {
                            val health = when (mesh.health) {
                                MeshHealth.OK -> good
                                MeshHealth.PARTIAL -> warn
                                MeshHealth.DOWN -> bad
                                MeshHealth.EMPTY -> boneDim
                            }
                            Text(
                                s(R.string.mesh_network, mesh.up, mesh.total) + " · " + s(R.string.mesh_trackers, mesh.trackersOnline),
                                color = health, maxLines = 1, autoSize = ChromeText.medium,
                            )
                        }
                        // The cloud's count while it is live, else what the radio heard.
                        val positions = when {
                            mesh != null && (mode == LinkMode.CLOUD_ONLY || mode == LinkMode.HYBRID) ->
                                s(R.string.mesh_positions, mesh.cloudPositions, mesh.positionWindowMin)
                            radioReady -> s(R.string.mesh_positions_radio, state.radioPositions)
                            else -> s(R.string.mesh_positions_unknown)
                        }
                        Text(positions, color = boneDim, maxLines = 1, autoSize = ChromeText.medium)
                    }
                }
                Spacer(Modifier.width(8.dp))
                val linkText = s(
                    when (mode) {
                        LinkMode.CLOUD_ONLY -> R.string.link_cloud_only
                        LinkMode.HYBRID -> R.string.link_hybrid
                        LinkMode.RADIO_ONLY -> R.string.link_radio_only
                        LinkMode.NONE -> R.string.link_none
                    },
                )
                Text(
                    linkText,
                    color = when (mode) {
                        LinkMode.HYBRID -> good
                        LinkMode.CLOUD_ONLY -> bone
                        LinkMode.RADIO_ONLY -> warn
                        LinkMode.NONE -> bad
                    },
                    // Two lines, so that the longest mode ("Cloud and radio") shows whole in the box.
                    maxLines = 2,
                    autoSize = ChromeText.medium,
                    modifier = Modifier
                        .width(96.dp)
                        .background(inkRaise, RoundedCornerShape(10.dp))
                        .padding(horizontal = 10.dp, vertical = 8.dp)
                        .semantics { contentDescription = s(R.string.link_a11y, linkText) },
                )
            }
            if (state.offline) Banner(s(R.string.radio_offline_banner), warn)
            if (state.staleWarning) Banner(s(R.string.map_stale), warn)
            // The mesh's newest packet, as the cloud counts it, is older than a quiet device's.
            if (mesh?.lastPacketAgeS?.let { it > Device.QUIET_S } == true) Banner(s(R.string.map_stale_radio), warn)
            if (needLocation) {
                Row(
                    Modifier.fillMaxWidth().background(inkRaise, RoundedCornerShape(10.dp)).padding(start = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(s(R.string.map_location_needed), color = bone, autoSize = ChromeText.medium, maxLines = 2, modifier = Modifier.weight(1f))
                    TextButton(onClick = { withLocation { locating = true } }) { Text(s(R.string.map_location_grant), color = ember) }
                }
            }
        }

        // The map buttons stand just above the device list.
        Column(
            Modifier.align(Alignment.BottomEnd).padding(end = 8.dp, bottom = with(LocalDensity.current) { listPx.toDp() } + 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            IconButton(
                onClick = { withLocation { locating = true } },
                modifier = Modifier.background(inkRaise, CircleShape),
            ) { Icon(Icons.Filled.MyLocation, contentDescription = s(R.string.map_locate), tint = bone) }
            IconButton(
                onClick = { withLocation(ToggleFollowFunction(vm)) },
                modifier = Modifier.background(inkRaise, CircleShape),
            ) { Icon(Icons.Filled.Navigation, contentDescription = s(R.string.map_follow_me), tint = if (state.followMe) ember else bone) }
            Box {
                IconButton(onClick = { layersOpen = true }, modifier = Modifier.background(inkRaise, CircleShape)) {
                    Icon(Icons.Filled.Layers, contentDescription = s(R.string.map_layers), tint = bone)
                }
                DropdownMenu(expanded = layersOpen, onDismissRequest = { layersOpen = false }) {
                    val setLayer = SetLayerFunction(vm)
                    for (l in acct.tileLayers) {
                        DropdownMenuItem(
                            text = { Text(l.label, color = if (l.id == layer?.id) ember else Color.Unspecified) },
                            onClick = {
                                layersOpen = false
                                setLayer(l.id)
                            },
                        )
                    }
                }
            }
        }

        // The device list: the selected device first, then the nearest.
        val devices = state.devices.sortedWith(DistanceTieBreaker(SelectedFirstComparator(state), state))
        Surface(
            color = inkRaise,
            shape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp),
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .heightIn(max = LocalConfiguration.current.screenHeightDp.dp * 0.4f)
                .onSizeChanged { listPx = it.height },
        ) {
            PullToRefreshBox(
                isRefreshing = refreshing,
                onRefresh = {
                    refreshing = true
                    scope.launch {
                        RefreshAction(vm)(this)
                        refreshing = false
                    }
                },
            ) {
                LazyColumn(Modifier.fillMaxWidth().navigationBarsPadding().padding(vertical = 6.dp)) {
                    if (devices.isEmpty()) {
                        item { Text(s(R.string.dev_empty), color = boneDim, modifier = Modifier.padding(14.dp)) }
                    }
                    items(devices.size, key = { devices[it].nodeId }) { DeviceItemContent(devices, state, vm)(this, it) }
                }
            }
        }

        val close = { sheet = Sheet.NONE }
        when (sheet) {
            Sheet.NONE -> Unit
            Sheet.MESSAGES -> MessagesSheet(state, radioReady, vm::selectChannel, vm::send, close)
            Sheet.ADOPT -> AdoptDialog(vm, close)
            Sheet.INFRA -> InfraSheet(vm, close)
            Sheet.RADIO -> RadioSheet(
                radio, session, state.offline, heard, state.rosterAt, state.now,
                vm::channelKeys, vm::setOffline, close,
            )
            Sheet.MAPS -> MapsSheet(vm, offlineTiles, session, close)
            Sheet.DEV -> DevStatsSheet(statsState, session, state.now, close)
        }
    }
}

/** A one-line notice under the status bar. */
@Composable
private fun Banner(text: String, colour: Color) {
    Text(
        text,
        color = colour,
        style = MaterialTheme.typography.labelMedium,
        autoSize = ChromeText.medium,
        maxLines = 2,
        modifier = Modifier
            .fillMaxWidth()
            .background(inkRaise, RoundedCornerShape(10.dp))
            .padding(horizontal = 10.dp, vertical = 6.dp),
    )
}
