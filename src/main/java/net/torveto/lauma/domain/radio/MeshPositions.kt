package net.torveto.lauma.domain.radio

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import net.torveto.lauma.domain.Contact
import net.torveto.lauma.domain.Log
import net.torveto.lauma.domain.PositionStore
import net.torveto.lauma.domain.Whereabouts
import net.torveto.lauma.domain.mesh.LaumaFormatException
import net.torveto.lauma.domain.mesh.ProtobufException
import net.torveto.lauma.domain.mesh.toContact
import net.torveto.lauma.domain.mesh.toSighting
import net.torveto.lauma.domain.nowSeconds

/**
 * Listens to every packet the session hears and keeps the record of where people are:
 * who is out there, and the recent path of each.
 *
 * Position history keeps for a week; [contacts] holds everyone heard in the last day.
 */
class MeshPositions internal constructor(
    private val session: RadioSession,
    private val store: PositionStore,
    /** Where we are, to work out how far away each person is. Null draws no ranges. */
    private val here: Whereabouts? = null,
    private val scope: CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.Default + failSafe),
) {
    /**
     * Ticks once per sighting we have recorded, so a screen can tell that something
     * new has been heard and refresh. The value itself means nothing.
     */
    private val _heard = MutableStateFlow(0)
    val heard: StateFlow<Int> = _heard.asStateFlow()

    /**
     * The last known state of everyone we have heard, keyed by node id.
     */
    private val _contacts = MutableStateFlow<Map<Long, Contact>>(emptyMap())
    val contacts: StateFlow<Map<Long, Contact>> = _contacts.asStateFlow()

    fun start() {
        scope.launch {
            session.packets.collect { packet ->
                val heardAt = session.clock.timeOf(packet)
                val name = session.channelName(packet.channel)

                val contact = packet.toContact(heardAt, name)
                // Contacts refresh from every packet, before the payload is parsed, so a sender
                // whose position fails to parse still shows as heard. foldInto gets null the first
                // time a node is heard.
                _contacts.update { it + (contact.nodeId to contact.foldInto(it[contact.nodeId])) }

                // Only these two parse failures are logged and skipped. Any other exception ends
                // this collector and reaches failSafe, while the SupervisorJob keeps the prune
                // loop running.
                val sighting = try {
                    packet.toSighting(heardAt, name)
                } catch (e: LaumaFormatException) {
                    Log.w(TAG, "bad lauma payload from ${packet.from}", e)
                    null
                } catch (e: ProtobufException) {
                    Log.w(TAG, "bad position payload from ${packet.from}", e)
                    null
                } ?: return@collect

                // Recorded even without our own position; the range is then null.
                val placed = sighting.copy(rangeM = here?.rangeTo(sighting, heardAt))
                store.record(placed)
                // Skipped payloads never tick this.
                _heard.value = _heard.value + 1
            }
        }

        scope.launch {
            while (isActive) {
                // KEEP_S is 604,800 s, so history older than a week is dropped.
                val cutoff = nowSeconds() - KEEP_S
                // runCatching keeps a failing prune from ending the loop, so contacts are still
                // trimmed.
                runCatching { store.prune(cutoff = cutoff) }
                _contacts.update { all -> all.filterValues { it.timestamp >= nowSeconds() - CONTACT_KEEP_S } }
                delay(PRUNE_EVERY_MS)
            }
        }
    }

    private companion object {
        const val TAG = "LaumaBle"

        // Position history keeps longer than someone stays on the panel.
        const val KEEP_S = 7L * 24 * 60 * 60
        const val CONTACT_KEEP_S = 24L * 60 * 60
        /**
         * 21,600,000 ms is 6 hours. With this period a contact can stay listed up to about 30
         * hours after it was last heard.
         */
        const val PRUNE_EVERY_MS = 6L * 60 * 60 * 1000

        val failSafe = CoroutineExceptionHandler { _, t ->
            Log.w(TAG, "position recording failed", t)
        }
    }
}
