package net.torveto.lauma.vm

import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import net.torveto.lauma.api.AdoptResultDto
import net.torveto.lauma.api.ApiException
import net.torveto.lauma.api.LaumaClient
import net.torveto.lauma.api.Offline
import net.torveto.lauma.api.Unauthorized
import net.torveto.lauma.data.ConfigQueue
import net.torveto.lauma.data.RosterCache
import net.torveto.lauma.data.SessionStore
import net.torveto.lauma.domain.ChannelRead
import net.torveto.lauma.domain.Contact
import net.torveto.lauma.domain.Device
import net.torveto.lauma.domain.InfraNode
import net.torveto.lauma.domain.LatLon
import net.torveto.lauma.domain.LinkMode
import net.torveto.lauma.domain.Message
import net.torveto.lauma.domain.MessageStore
import net.torveto.lauma.domain.PendingConfig
import net.torveto.lauma.domain.PositionStore
import net.torveto.lauma.domain.SendRoute
import net.torveto.lauma.domain.Sighting
import net.torveto.lauma.domain.TrackPoint
import net.torveto.lauma.domain.TrackerConfig
import net.torveto.lauma.domain.Whereabouts
import net.torveto.lauma.domain.linkMode
import net.torveto.lauma.domain.mergeTracks
import net.torveto.lauma.domain.mesh.ChannelKey
import net.torveto.lauma.domain.mesh.LinkState
import net.torveto.lauma.domain.mesh.MeshEvent
import net.torveto.lauma.domain.nowSeconds
import net.torveto.lauma.domain.onOurChannels
import net.torveto.lauma.domain.ours
import net.torveto.lauma.domain.radio.RadioSendError
import net.torveto.lauma.domain.sendRoute
import net.torveto.lauma.domain.standalone.StandaloneProfile
import net.torveto.lauma.domain.standalone.standaloneAccount
import net.torveto.lauma.domain.strangerDevice
import net.torveto.lauma.domain.withContacts
import net.torveto.lauma.domain.withPending
import net.torveto.lauma.domain.withSightings

/**
 * Length of the position window, in minutes.
 */
const val POSITION_WINDOW_MIN = 120

/** Time between two cloud refreshes. */
private const val REFRESH_MS = 30_000L

/** Hours of track shown for the selected device. */
private const val TRACK_HOURS = 24

/** The interval a config ask starts from when the device has no config yet (as ConfigPanel shows it). */
internal const val DEFAULT_INTERVAL_S = 60

/**
 * The map screen's model: publishes one [MapState] built from the cloud ([client]; null in
 * standalone mode), the cached roster and what the radio hears, and carries the screen's actions
 * back to them. Time is in epoch seconds throughout.
 */
class MapViewModel(
    private val client: LaumaClient?,
    private val session: SessionStore,
    private val roster: RosterCache,
    private val positions: PositionStore,
    private val heard: MessageStore,
    private val configs: ConfigQueue,
    private val meshNodes: StateFlow<Map<Long, MeshEvent.NodeSeen>>,
    private val contacts: StateFlow<Map<Long, Contact>>,
    private val radioState: StateFlow<LinkState>,
    /** Sends a text by radio: channel, username, text. */
    private val transmit: suspend (String, String, String) -> Message,
    private val alerts: MessageAlerts,
    private val here: Whereabouts,
    /** The standalone profile; null with a cloud account. */
    private val profile: StandaloneProfile? = null,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate),
) {
    private val _state = MutableStateFlow(
        MapState(
            offline = session.offline,
            standalone = client == null,
            cloudUp = client != null,
            layerId = session.layerId,
            infraOnMap = session.infraOnMap,
            msgChannel = session.msgChannel,
        ),
    )
    val state: StateFlow<MapState> = _state.asStateFlow()

    private val _loggedOut = MutableStateFlow(false)
    /** Turns true once the session has ended, by logout or by an expired token. */
    val loggedOut: StateFlow<Boolean> = _loggedOut.asStateFlow()

    /** Latest radio sighting per node. */
    internal var sightings: Map<Long, Sighting> = emptyMap()
    /** Nodes the radio has heard from. */
    internal var heardFrom: Map<Long, Contact> = contacts.value
    /** Texts the radio heard or sent. */
    internal var heardMessages: List<Message> = emptyList()
    /** Set once the first refresh has laid down the messages there were; later ones are new. */
    internal var msgSeeded = false
    /** Nodes whose queued config is on its way to the cloud (the coalesce guard). */
    internal val flushed = mutableSetOf<Long>()
    /** Nodes whose radio ack is being or has been reported to the cloud. */
    internal val ackedToCloud = mutableSetOf<Long>()

    /** The account's devices as the cloud (or the cached roster) last gave them. */
    private var cloudDevices: List<Device> = emptyList()
    private var cloudMessages: List<Message> = emptyList()
    private var accountLoaded = false
    private var reading = false
    /** Keys of the messages already shown, so only new ones alert. */
    private var known: Set<String> = emptySet()
    /** The read mark per channel. */
    private var seen: Map<String?, Long> = session.msgSeen.associate { it.channel to it.ts }
    /** Trackers whose adoption key we hold, so the radio can seal their configs. */
    private var keyed: Set<Long> = session.adoptionKeys().mapTo(HashSet()) { it.nodeId }
    private var trackJob: Job? = null

    init {
        scope.launch {
            // The cached roster first, so the map has devices before the cloud answers; standalone
            // mode takes its account from the profile and its devices from the radio alone.
            val cached = if (profile == null) roster.load() else null
            val account = profile?.standaloneAccount(here.recent(nowSeconds())) ?: cached?.account
            cloudDevices = cached?.devices.orEmpty()
            _state.update { it.copy(account = account, layerId = it.layerId ?: account?.defaultLayer, rosterAt = cached?.savedAt) }
            redraw()
            scope.launch { positions.latest().collect(SightingsCollector(this@MapViewModel)) }
            scope.launch { contacts.collect(ContactsCollector(this@MapViewModel)) }
            scope.launch { heard.recent().collect(MessagesCollector(this@MapViewModel)) }
            scope.launch { meshNodes.collect(NodeSeenCollector(this@MapViewModel)) }
            scope.launch { configs.pending.collect(PendingConfigsCollector(this@MapViewModel)) }
            scope.launch { radioState.collect { redraw() } }
            while (!_loggedOut.value) {
                refresh()
                delay(REFRESH_MS)
            }
        }
    }

    /**
     * Reads devices, mesh and messages from the cloud and keeps the roster. In offline mode, in
     * standalone mode or with the cloud down, the cached roster and the radio stand.
     */
    suspend fun refresh() {
        val c = client
        if (c != null && !session.offline) {
            try {
                if (!accountLoaded) {
                    val account = c.me()
                    // The keys the radio seals configs with (MeshConfig reads them from the session).
                    val keys = c.trackerKeys()
                    session.trackerKeys = keys
                    keyed = keys.mapTo(HashSet()) { it.nodeId }
                    accountLoaded = true
                    _state.update { it.copy(account = account, layerId = it.layerId ?: account.defaultLayer) }
                }
                val (devices, mesh, messages) = fetchRefreshData(c)
                cloudDevices = devices
                cloudMessages = messages
                roster.save(_state.value.account!!, devices)
                if (_state.value.infraOnMap) _state.update { it.copy(infra = c.infra()) }
                _state.update { it.copy(mesh = mesh, cloudUp = true, rosterAt = nowSeconds()) }
                syncConfigs(c, devices)
            } catch (e: Unauthorized) {
                sessionExpired()
                return
            } catch (e: ApiException) {
                // Offline or refused: what we have stays, and sends fall back to the radio.
                _state.update { it.copy(cloudUp = false) }
            }
        }
        redraw()
        countHeard()
        redrawMessages()
        msgSeeded = true
    }

    /**
     * Lays the config queue against the cloud's copies. An ask the cloud carries stays only to be
     * delivered by radio (mirrored) until the cloud's copy is confirmed; an ask it lacks is pushed
     * ([reconcile]); a radio ack is reported ([reportAck]).
     */
    private fun syncConfigs(c: LaumaClient, devices: List<Device>) {
        val rows = configs.pending.value
        for (device in devices) {
            val row = rows[device.nodeId] ?: continue
            val cloud = device.config
            val nodeId = device.nodeId
            when {
                row.settled(cloud) -> if (row.mirrored) {
                    configs.drop(nodeId)
                    flushed.remove(nodeId)
                    ackedToCloud.remove(nodeId)
                } else {
                    configs.replace(row.copy(mirrored = true))
                }
                !row.matches(cloud) -> if (flushed.add(nodeId)) scope.launch { reconcile(cloud, row, c, nodeId) }
                row.ackedAt != null -> if (ackedToCloud.add(nodeId)) scope.launch { reportAck(c, nodeId, row) }
            }
        }
    }

    /** Rebuilds the device list: the account's devices with what the radio heard laid over them. */
    internal fun redraw() {
        val now = nowSeconds()
        val s = _state.value
        val channels = s.account?.channels.orEmpty()
        val names = meshNodes.value
        fun name(nodeId: Long) = names[nodeId]?.let { it.longName ?: it.shortName }
        // Nodes heard on our channels that the account does not list.
        val listed = cloudDevices.mapTo(HashSet()) { it.nodeId }
        val heardHere = sightings.ours(channels).filterKeys { it !in listed }
        val strangers = heardHere.values.map { strangerDevice(it, name(it.nodeId), now) } +
            heardFrom.onOurChannels(channels).filterKeys { it !in listed && it !in heardHere }.values
                .map { strangerDevice(it, name(it.nodeId)) }
        val pending = configs.pending.value
        val devices = (cloudDevices + strangers).withSightings(sightings, now).withContacts(heardFrom).withPending(pending, now)
        // Positions of devices out of radio range stop moving without the cloud; in standalone
        // mode the radio is all there is.
        val stale = when (linkMode(s.cloudUp && !s.offline, radioState.value is LinkState.Ready)) {
            LinkMode.NONE -> true
            LinkMode.RADIO_ONLY -> client != null
            else -> false
        }
        _state.update {
            it.copy(
                devices = devices,
                now = now,
                staleWarning = stale,
                configNoKey = pending.keys.filterTo(HashSet()) { id -> id !in keyed },
            )
        }
    }

    /** Merges the cloud's messages with the radio's, counts the unread ones and alerts new ones. */
    internal fun redrawMessages() {
        val names = meshNodes.value
        // Texts heard before their sender's name was known get it now.
        val radio = heardMessages.map { m ->
            m.nodeId?.let { names[it] }?.let { n -> m.copy(sender = n.longName ?: n.shortName ?: m.sender) } ?: m
        }
        val heardKeys = radio.filter { it.heardHere }.mapTo(HashSet()) { it.key }
        val cloudKeys = cloudMessages.mapTo(HashSet()) { it.key }
        val messages = (
            cloudMessages.map { if (it.key in heardKeys) it.copy(heardHere = true) else it } +
                radio.filter { it.key !in cloudKeys }
            ).sortedBy { it.timestamp }
        val s = _state.value.copy(messages = messages, heardChannels = heardMessages.mapNotNull { it.channel }.distinct())
        // A board to write on: the chosen one while it is listed, else the first.
        val next = s.copy(msgChannel = s.msgChannel?.takeIf { it in s.msgChannels } ?: s.msgChannels.firstOrNull())
        if (reading) markSeen(messages)
        val me = next.account?.username
        fun unread(m: Message) = !m.isMine(me) && m.timestamp > (seen[m.channel] ?: 0L)
        val unread = messages.count(::unread)
        val fresh = messages.filter { it.key !in known && unread(it) }
        known = known + messages.map { it.key }
        _state.value = next.copy(unreadMessages = unread)
        if (msgSeeded && !reading) fresh.lastOrNull()?.let { alerts.arrived(it, unread) }
    }

    private fun markSeen(messages: List<Message>) {
        val marks = seen.toMutableMap()
        for (m in messages) if (m.timestamp > (marks[m.channel] ?: Long.MIN_VALUE)) marks[m.channel] = m.timestamp
        if (marks == seen) return
        seen = marks
        session.msgSeen = marks.map { (channel, ts) -> ChannelRead(channel, ts) }
    }

    /** Counts the positions the radio heard within the position window. */
    internal suspend fun countHeard() {
        val count = positions.countSince(nowSeconds() - POSITION_WINDOW_MIN * 60L)
        _state.update { it.copy(radioPositions = count) }
    }

    /** Adds the selected device's newest heard position to its track. */
    internal fun extendTrack() {
        val s = _state.value
        val sighting = sightings[s.selected ?: return] ?: return
        val track = mergeTracks(s.track, listOf(sighting.trackPoint()))
        if (track.size != s.track.size) _state.update { it.copy(track = track) }
    }

    private fun Sighting.trackPoint() = TrackPoint(latLon, timestamp, speedKmh?.toDouble())

    /** The phone's own position: shown, and laid down for the ranges to heard trackers. */
    fun onMyPosition(at: LatLon?) {
        at?.let { here.sighted(it) }
        _state.update { it.copy(myPosition = at) }
    }

    /** Whether the messages sheet is open; while it is, everything shown counts as read. */
    fun readingMessages(on: Boolean) {
        reading = on
        if (!on) return
        alerts.seen()
        redrawMessages()
    }

    fun selectChannel(channel: String) {
        session.msgChannel = channel
        _state.update { it.copy(msgChannel = channel, sendFailure = null) }
    }

    /** Sends [text] on the chosen channel, by the way [sendRoute] picks. */
    fun send(text: String) {
        val s = _state.value
        val channel = s.msgChannel ?: run { _state.update { it.copy(sendFailure = SendFailure.NoChannel) }; return }
        val route = sendRoute(s.offline, s.cloudUp, radioState.value is LinkState.Ready)
        _state.update { it.copy(sending = true, sendFailure = null) }
        scope.launch {
            val failure = try {
                when (route) {
                    SendRoute.CLOUD -> { cloudMessages = cloudMessages + client!!.sendMessage(channel, text); null }
                    SendRoute.RADIO -> { heard.record(transmit(channel, s.account?.username.orEmpty(), text)); null }
                    SendRoute.NONE -> SendFailure.Nowhere
                }
            } catch (e: RadioSendError) {
                when (e.reason) {
                    RadioSendError.Reason.NO_RADIO -> SendFailure.NoRadio
                    RadioSendError.Reason.NO_CHANNEL -> SendFailure.NoChannel
                    RadioSendError.Reason.WRITE_FAILED -> SendFailure.RadioFailed
                }
            } catch (e: Unauthorized) {
                sessionExpired()
                SendFailure.Refused(e.code, e.message)
            } catch (e: Offline) {
                _state.update { it.copy(cloudUp = false) }
                SendFailure.CloudDown
            } catch (e: ApiException) {
                if (e.status == 429) SendFailure.RateLimited else SendFailure.Refused(e.code, e.message)
            }
            _state.update { it.copy(sending = false, sendFailure = failure, sent = if (failure == null) it.sent + 1 else it.sent) }
            redrawMessages()
        }
    }

    /** Selects a device and loads its track: the cloud's merged with the positions heard here. */
    fun select(nodeId: Long) {
        _state.update { it.copy(selected = nodeId, track = emptyList()) }
        trackJob?.cancel()
        trackJob = scope.launch {
            val heardHere = positions.track(nodeId, nowSeconds() - TRACK_HOURS * 3600L).map { it.trackPoint() }
            val fromCloud = if (client == null || session.offline) emptyList() else try {
                cloud { it.track(nodeId, TRACK_HOURS) }
            } catch (e: ApiException) {
                emptyList()
            }
            _state.update { it.copy(track = mergeTracks(fromCloud, heardHere)) }
        }
    }

    /** Follows [nodeId] with the camera, or stops following it. */
    fun follow(nodeId: Long) {
        val on = !(_state.value.follow && _state.value.selected == nodeId)
        if (_state.value.selected != nodeId) select(nodeId)
        _state.update { it.copy(follow = on, followMe = it.followMe && !on) }
    }

    fun toggleFollowMe() {
        _state.update { it.copy(followMe = !it.followMe, follow = it.follow && it.followMe) }
    }

    fun setInterval(nodeId: Long, seconds: Int) = ask(nodeId, { copy(intervalS = seconds) }) { sendInterval(nodeId, seconds) }

    fun setDebug(nodeId: Long, on: Boolean) = ask(nodeId, { copy(debug = on) }) { sendDebug(nodeId, on) }

    /**
     * Queues a config change for the radio and sends it to the cloud. A send that fails is left to
     * the next refresh's [syncConfigs].
     */
    private fun ask(nodeId: Long, change: PendingConfig.() -> PendingConfig, send: suspend LaumaClient.() -> TrackerConfig) {
        val config = _state.value.devices.firstOrNull { it.nodeId == nodeId }?.config
        val row = PendingConfig(
            nodeId,
            config?.intervalS ?: DEFAULT_INTERVAL_S,
            config?.gpsAlwaysOn ?: false,
            config?.debug ?: false,
            nowSeconds(),
        ).change()
        configs.set(row)
        ackedToCloud.remove(nodeId)
        val c = client
        if (c == null || session.offline) {
            flushed.remove(nodeId)
            return
        }
        flushed.add(nodeId)
        scope.launch {
            try {
                val sent = c.send()
                cloudDevices = cloudDevices.map { if (it.nodeId == nodeId) it.copy(config = sent) else it }
                redraw()
            } catch (e: Unauthorized) {
                sessionExpired()
            } catch (e: ApiException) {
                flushed.remove(nodeId)
            }
        }
    }

    fun setLayer(layerId: String) {
        session.layerId = layerId
        _state.update { it.copy(layerId = layerId) }
    }

    fun setOffline(on: Boolean) {
        session.offline = on
        _state.update { it.copy(offline = on) }
        if (on) redraw() else scope.launch { refresh() }
    }

    /** Adopts a tracker by its code; null in standalone mode, which has no cloud to adopt with. */
    suspend fun adopt(code: String, name: String, channel: String): AdoptResultDto? {
        if (client == null) return null
        val result = cloud { it.adopt(code, name, channel) }
        // The account now holds another tracker, with its key.
        accountLoaded = false
        scope.launch { refresh() }
        return result
    }

    /** The channels a tracker may be adopted onto. */
    suspend fun adoptChannels(): List<String> = cloud { it.adoptChannels() }

    /** Reads the account's infrastructure nodes. */
    suspend fun loadInfra() {
        val infra = cloud { it.infra() }
        _state.update { it.copy(infra = infra) }
    }

    /** Adds the infrastructure node [nodeHex] to the account. */
    suspend fun addInfra(nodeHex: String): InfraNode {
        val node = cloud { it.addInfra(nodeHex) }
        _state.update { s -> s.copy(infra = s.infra.filter { it.nodeId != node.nodeId } + node) }
        return node
    }

    suspend fun removeInfra(nodeId: Long) {
        cloud { it.removeInfra(nodeId) }
        _state.update { s -> s.copy(infra = s.infra.filter { it.nodeId != nodeId }) }
    }

    fun showInfra(on: Boolean) {
        session.infraOnMap = on
        _state.update { it.copy(infraOnMap = on) }
        if (on) scope.launch { runCatching { loadInfra() } }
    }

    /** The channel keys to program the radio with: the cloud's, or in standalone mode the profile's channels with the secrets kept for them. */
    @OptIn(ExperimentalEncodingApi::class)
    suspend fun channelKeys(): List<ChannelKey> {
        val p = profile ?: return cloud { it.channelKeys() }
        return p.channels.mapNotNull { ch -> session.psk(ch.name)?.let { ChannelKey(ch.name, Base64.encode(it)) } }
    }

    /** A cloud call; a 401 ends the session. */
    private suspend fun <T> cloud(call: suspend (LaumaClient) -> T): T {
        val c = client ?: throw Offline("no cloud in standalone mode")
        try {
            return call(c)
        } catch (e: Unauthorized) {
            sessionExpired()
            throw e
        }
    }

    /** Ends the session: token, keys and roster go, and the screen returns to login. */
    fun logout() {
        session.clear()
        roster.clear()
        _loggedOut.value = true
    }

    internal fun sessionExpired() = logout()

    fun close() {
        scope.cancel()
    }
}
