package net.torveto.lauma.domain.radio

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import net.torveto.lauma.domain.Log
import net.torveto.lauma.domain.mesh.LinkState
import net.torveto.lauma.domain.mesh.MeshEvent
import net.torveto.lauma.domain.mesh.MeshLink
import net.torveto.lauma.domain.mesh.PORT_NODEINFO
import net.torveto.lauma.domain.mesh.Radio
import net.torveto.lauma.domain.mesh.ToRadio
import net.torveto.lauma.domain.mesh.decodeFromRadio
import net.torveto.lauma.domain.mesh.decodeUser

/**
 * The radio link as one subscribable session.
 *
 * Packets from every channel, nodes as they are heard / changed, and the link's
 * own state.
 */
class RadioSession(
    private val transport: RadioTransport,
    private val scope: CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.Default + failSafe),
    /**
     * Clock offsets handed to [clock]. Null when there are none.
     */
    clocks: ClockOffsets? = null,
) {

    /**
     * The radio's clock, bound to the connected board and fed from packet
     * receive times. See [RadioClock].
     */
    val clock: RadioClock = RadioClock(clocks)

    private val _state = MutableStateFlow<LinkState>(LinkState.Idle)
    val state: StateFlow<LinkState> = _state.asStateFlow()

    /** Every mesh packet the radio delivers. */
    private val _packets = MutableSharedFlow<MeshEvent.Packet>(extraBufferCapacity = 64)
    val packets: SharedFlow<MeshEvent.Packet> = _packets.asSharedFlow()

    /** Every node the radio has heard while this session has been alive. */
    private val _nodes = MutableStateFlow<Map<Long, MeshEvent.NodeSeen>>(emptyMap())
    val nodes: StateFlow<Map<Long, MeshEvent.NodeSeen>> = _nodes.asStateFlow()

    /** The radio the session is bound to, by address. */
    @Volatile
    var address: String? = null
        private set

    private var job: Job? = null

    /** The open link, while there is one. */
    @Volatile
    private var link: MeshLink? = null

    /**
     * Bind the session to a radio and start connecting to it in the background.
     *
     * Does nothing when the session is already ready on the same address.
     *
     * @param quiet Don't show Connecting up front, don't start pairing, and fall
     *   back to Idle when the radio never got ready.
     */
    suspend fun connect(address: String, quiet: Boolean = false) {
        // Only a Ready session on the same address is kept. A session still connecting to that
        // address is stopped and started over.
        if (this.address == address && _state.value is LinkState.Ready) return
        stop()
        this.address = address
        if (!quiet) _state.value = LinkState.Connecting
        job = scope.launch { attempt(address, quiet) }
    }

    /**
     * Tear the link down and go back to idle.
     */
    suspend fun stop() {
        job?.cancelAndJoin()
        job = null
        link = null
        _state.value = LinkState.Idle
    }

    /**
     * Merge channel slots into the ready radio's channel list, by index.
     */
    internal fun noteChannels(slots: List<MeshEvent.ChannelSlot>) {
        val ready = _state.value as? LinkState.Ready ?: return
        // The right-hand map wins on equal keys, so a slot replaces the one with the same index
        // and other slots are kept. Existing 0, 1, 2 plus incoming 1, 3 gives 0, 1 (new), 2, 3.
        val merged = ready.radio.channels.associateBy { it.index } + slots.associateBy { it.index }
        _state.value = LinkState.Ready(ready.radio.copy(channels = merged.values.sortedBy { it.index }))
    }

    /** The name of the channel in [slot], or null when it is unknown or blank. */
    fun channelName(slot: Int): String? =
        (state.value as? LinkState.Ready)?.radio?.channels
            ?.firstOrNull { it.index == slot }?.name?.takeIf { it.isNotBlank() }

    /** Write one frame to the connected radio; throws when none is connected. */
    suspend fun send(frame: ByteArray) {
        // Throws IllegalStateException between links, including while reconnecting.
        checkNotNull(link) { "no radio connected" }.send(frame)
    }

    /**
     * Pair if needed, then connect and keep reconnecting, backing off once the
     * radio has been ready. Before that, a missing radio or [CONNECT_ATTEMPTS]
     * failed sessions end the attempt.
     */
    private suspend fun attempt(address: String, quiet: Boolean) {
        var ready = false
        try {
            val needsPairing = transport.needsPairing(address)
            if (needsPairing) {
                // A quiet attempt never pairs. The state stays as connect() left it.
                if (quiet) return
                _state.value = LinkState.Pairing
            }
            if (!transport.prepare(address)) {
                _state.value = LinkState.Failed("pairing did not finish")
                return
            }
            _state.value = LinkState.Connecting

            // Reconnect until stopped. Before the radio has been ready once, a
            // missing radio or too many failed sessions end the loop.
            var failures = 0
            while (true) {
                val link = transport.open(address)
                if (link == null) {
                    _state.value = LinkState.Failed("no such radio: $address")
                    // Before the first Ready, a missing radio ends the attempt. After that, it
                    // counts as one more failure and the loop keeps retrying.
                    if (!ready) return
                    failures++
                } else if (run(link)) {
                    ready = true
                    failures = 0
                } else {
                    // Once the radio has been ready, failures are never capped and only lengthen
                    // the back-off.
                    failures++
                    if (!ready && failures >= CONNECT_ATTEMPTS) break
                }
                // Short retries until the radio has been ready, then a growing back-off.
                delay(if (ready) reconnectDelay(failures) else RETRY_MS)
                // The Failed state set above stays visible for the whole delay.
                _state.value = LinkState.Connecting
            }
        } finally {
            // Don't leave an in-progress state behind when the attempt ends.
            val now = _state.value
            // Ready and Failed are left as they are. On cancellation this writes Failed, but
            // stop() joins the job before it sets Idle, so Idle is what remains.
            if (now == LinkState.Pairing || now == LinkState.Connecting || now == LinkState.Handshaking) {
                _state.value = LinkState.Failed("the radio did not answer")
            }
            // A quiet attempt that never got ready fails silently.
            if (quiet && !ready && _state.value is LinkState.Failed) _state.value = LinkState.Idle
        }
    }

    /**
     * One connected stretch: request the configuration and collect what the
     * radio sends until the link closes.
     *
     * Returns whether the radio ever completed its configuration.
     */
    private suspend fun run(link: MeshLink): Boolean {
        this.link = link
        // Tie the clock to this board.
        clock.bind(address)
        var ready = false
        val build = RadioBuilder()
        try {
            // Run the handshake concurrently with reading frames so we don't miss
            // the ConfigComplete the radio might send in response.
            val handshake = scope.launch {
                runCatching {
                    link.awaitReady()
                    _state.value = LinkState.Handshaking
                    link.send(ToRadio.wantConfig())
                }
                // Failures here are swallowed; the frame collection below
                // reports the disconnect.
            }
            try {
                link.frames().collect { frame ->
                    decodeFromRadio(frame)?.let { event ->
                        when (event) {
                            is MeshEvent.Packet -> {
                                // Port 4 carries a node's user info.
                                if (event.portnum == PORT_NODEINFO) note(event, build)
                                // Each receive time feeds the clock.
                                clock.observe(event.rxTime)
                                // Once there are subscribers, emit suspends when one falls 64
                                // packets behind, which pauses reading frames from the link.
                                _packets.emit(event)
                            }

                            is MeshEvent.NodeSeen -> {
                                _nodes.value = _nodes.value + (event.nodeNum to event)
                                build.node(event)
                            }

                            is MeshEvent.ConfigComplete -> {
                                ready = true
                                _state.value = LinkState.Ready(build.radio())
                                // Keep touching the radio while the link is ready.
                                scope.launch { heartbeat(link) }
                            }

                            MeshEvent.Rebooted -> {
                                // After a reboot, drop the old configuration and ask again.
                                build.reset()
                                _state.value = LinkState.Handshaking
                                link.send(ToRadio.wantConfig())
                            }

                            else -> build.take(event)
                        }
                    }
                }
                // This is reached only when the frame flow completes normally. Exceptions go to
                // the catches below.
                _state.value = LinkState.Failed("the radio disconnected")
            } finally {
                handshake.cancel()
            }
        } catch (timeout: TimeoutCancellationException) {
            // This catch must stay before the CancellationException one: a
            // TimeoutCancellationException is itself a CancellationException, so with the order
            // swapped a timeout would be rethrown and end the whole attempt instead of counting as
            // one failed session.
            Log.w(TAG, "radio session timed out", timeout)
            _state.value = LinkState.Failed(timeout.message ?: "the radio stopped answering")
        } catch (cancelled: CancellationException) {
            // Cancellation (e.g. from stop()) must propagate; the finally below
            // still drops the stale link reference.
            throw cancelled
        } catch (failure: Throwable) {
            // Any other failure ends only this stretch. Returning normally lets the reconnect loop
            // in attempt carry on.
            Log.w(TAG, "radio session ended", failure)
            _state.value = LinkState.Failed(failure.message ?: failure::class.simpleName ?: "failed")
        } finally {
            // This runs on every exit, cancellation included, so send() never writes to a closed
            // link.
            this.link = null
        }
        // True if ConfigComplete was seen at any point, even when the link later failed. The
        // caller then resets its failure count.
        return ready
    }

    /**
     * How long to wait before reconnecting; longer after more failures in a row.
     */
    private fun reconnectDelay(failures: Int): Long = when {
        // Failures 0 to 2 wait 1.5 s, 3 to 4 wait 15 s, 5 to 6 wait 60 s, and 7 or more wait 120
        // s. A session that reached Ready resets the count to 0.
        failures <= 2 -> RETRY_MS
        failures <= 4 -> RECONNECT_SOON_MS
        failures <= 6 -> RECONNECT_LATER_MS
        else -> RECONNECT_IDLE_MS
    }

    /**
     * While the link is ready, send the radio a heartbeat every [HEARTBEAT_MS].
     * Stops when the state leaves Ready or a heartbeat fails.
     */
    internal suspend fun heartbeat(link: MeshLink) {
        // This checks the session scope, not a per-link job, and stop() does not cancel this loop;
        // after stop() it ends at its next tick, when the state is no longer Ready.
        while (scope.isActive) {
            delay(HEARTBEAT_MS)
            if (_state.value !is LinkState.Ready) return
            // Bounded, so a radio that stopped answering can't stall the loop.
            val wrote = runCatching {
                // A timeout is caught by runCatching like any other write failure and ends the
                // loop.
                withTimeout(WRITE_TIMEOUT_MS) { link.send(ToRadio.heartbeat()) }
            }
            if (wrote.isFailure) return
        }
    }

    /**
     * Update a node from its user-info packet, keeping what is already known
     * where the packet has nothing.
     */
    private fun note(packet: MeshEvent.Packet, build: RadioBuilder) {
        val u = decodeUser(packet.payload) ?: return
        val was = _nodes.value[packet.from]
        val seen = MeshEvent.NodeSeen(
            nodeNum = packet.from,
            longName = u.longName ?: was?.longName,
            shortName = u.shortName ?: was?.shortName,
            lastHeard = packet.rxTime.takeIf { it > 0L } ?: was?.lastHeard,
            snr = packet.rxSnr ?: was?.snr,
            hopsAway = packet.hopsAway ?: was?.hopsAway,
            batteryPercent = was?.batteryPercent,
            volts = was?.volts,
            charging = was?.charging ?: false,
        )
        _nodes.value = _nodes.value + (packet.from to seen)
        build.node(seen)
    }

    /**
     * Builds one [Radio] out of the configuration events the board sends at the
     * start of a connection.
     */
    private class RadioBuilder {
        /**
         * node() compares against this, so a NodeSeen handled before MyInfo can't supply the
         * radio's name.
         */
        private var nodeNum = 0L
        private var name: String? = null
        private var pioEnv: String? = null
        private var firmware: String? = null
        private var lora: MeshEvent.LoRa? = null
        private var network: MeshEvent.Network? = null
        private val channels = mutableMapOf<Int, MeshEvent.ChannelSlot>()

        fun take(event: MeshEvent) {
            when (event) {
                is MeshEvent.MyInfo -> {
                    nodeNum = event.nodeNum
                    pioEnv = event.pioEnv
                }

                is MeshEvent.Metadata -> firmware = event.firmwareVersion
                is MeshEvent.LoRa -> lora = event
                is MeshEvent.Network -> network = event
                is MeshEvent.ChannelSlot -> channels[event.index] = event
                else -> {}
            }
        }

        /**
         * Called for every node seen; takes the name when it is this radio's own node.
         */
        fun node(event: MeshEvent.NodeSeen) {
            if (event.nodeNum == nodeNum) name = event.longName ?: event.shortName
        }

        /** The board is starting over; keep its identity, drop its configuration. */
        fun reset() {
            // nodeNum, pioEnv and the name are kept, since they identify the board.
            firmware = null
            lora = null
            network = null
            channels.clear()
        }

        fun radio() = Radio(
            nodeNum = nodeNum,
            name = name,
            firmwareVersion = firmware,
            pioEnv = pioEnv,
            lora = lora,
            network = network,
            channels = channels.values.sortedBy { it.index },
        )
    }

    private companion object {
        const val TAG = "LaumaBle"

        /**
         * How many failed sessions in a row are tolerated before the radio has
         * ever been ready.
         */
        const val CONNECT_ATTEMPTS = 3

        /**
         * How long to wait before a retry, and the shortest back-off; see
         * [reconnectDelay].
         */
        const val RETRY_MS = 1_500L
        const val RECONNECT_SOON_MS = 15_000L
        const val RECONNECT_LATER_MS = 60_000L
        const val RECONNECT_IDLE_MS = 120_000L

        /**
         * How often [heartbeat] touches the radio.
         */
        const val HEARTBEAT_MS = 300_000L

        /** Time limit for a heartbeat write. */
        const val WRITE_TIMEOUT_MS = 15_000L

        /**
         * Last-resort handler for coroutines launched into [scope] without one of
         * their own. Logs the failure instead of invoking the default
         * UncaughtExceptionHandler.
         */
        val failSafe = CoroutineExceptionHandler { _, failure ->
            Log.w(TAG, "unhandled radio failure", failure)
        }
    }
}
