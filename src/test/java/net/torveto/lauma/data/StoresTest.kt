/*
 * Exercises ConfigQueue, MessageDb and PositionDb against their files on the Robolectric context,
 * reopening each store to prove what survived. ConfigQueue writes through the scope it is given.
 * The test runs those writes at once, or holds them in a queue and runs them in a chosen order to
 * check that a pending load cannot undo later changes. The database tests check duplicate packet
 * handling, feed order, pruning bounds and the unsent/markSent cycle.
 */
package net.torveto.lauma.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import net.torveto.lauma.domain.Message
import net.torveto.lauma.domain.MessageOrigin
import net.torveto.lauma.domain.PendingConfig
import net.torveto.lauma.domain.Sighting
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StoresTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun configQueueKeepsOneRowPerTrackerAcrossRestarts() {
        // Unconfined runs each write at once, so the file is written when the call returns.
        val scope = CoroutineScope(Dispatchers.Unconfined)
        // Writes go through the given scope, so the dispatcher decides when the file changes.
        val queue = ConfigQueue(context, scope)
        val ask = PendingConfig(7, 300, false, false, askedAt = 100)
        queue.set(ask)
        // Setting the same tracker again replaces its row, which leaves one row per tracker with
        // intervalS 600.
        queue.set(ask.copy(intervalS = 600))
        queue.set(PendingConfig(8, 60, false, true, askedAt = 100))
        queue.replace(PendingConfig(9, 60, false, false, askedAt = 100)) // not queued: ignored
        // sent() records an attempt and packet 42 on the existing row for tracker 7.
        queue.replace(queue.pending.value.getValue(7).sent(120, packetId = 42))
        queue.drop(8)

        val again = ConfigQueue(context, scope)
        again.load()
        assertEquals(setOf(7L), again.pending.value.keys)
        val row = again.pending.value.getValue(7)
        // 600 comes from the second set, 1 from sent() and 42 from its packetId.
        assertEquals(listOf<Any?>(600, 1, 42L), listOf(row.intervalS, row.attempts, row.lastPacketId))

        // A drop made while the load is pending holds, and writes run newest first still leave the newest map.
        val tasks = ArrayDeque<Runnable>()
        // This dispatcher only queues its blocks, so nothing runs until the test pops them.
        val held = CoroutineScope(object : CoroutineDispatcher() {
            override fun dispatch(context: CoroutineContext, block: Runnable) = tasks.addLast(block)
        })
        val late = ConfigQueue(context, held)
        late.load()
        late.drop(7)
        late.set(PendingConfig(8, 60, false, true, askedAt = 200))
        // Runs the oldest queued task first, then the rest in reverse order of queuing.
        tasks.removeFirst().run()
        while (tasks.isNotEmpty()) tasks.removeLast().run()
        assertEquals(setOf(8L), late.pending.value.keys)
        // A fresh queue loaded from the file confirms the persisted map matches the one in memory.
        assertEquals(setOf(8L), ConfigQueue(context, scope).also { it.load() }.pending.value.keys)
    }

    /**
     * Builds a message on "alpha" from Ann, varying only the time, text and packet id.
     */
    private fun message(ts: Long, text: String, packetId: Long?) =
        Message(ts, text, "alpha", "Ann", nodeId = 5, origin = MessageOrigin.MESH, packetId = packetId, heardHere = true)

    @Test
    fun messageDbDropsEchoesAndKeepsTheFeed() = runBlocking {
        val db = MessageDb(context)
        db.record(message(100, "hi", packetId = 1))
        db.record(message(101, "hi again", packetId = 1)) // the same packet heard twice
        db.record(message(300, "no id", packetId = null))
        db.record(message(200, "no id either", packetId = null))
        // "hi again" repeats packet 1 and is dropped. Null ids are never treated as duplicates.
        // The feed runs newest first: 300, 200, 100.
        assertEquals(listOf("no id", "no id either", "hi"), db.recent().first().map { it.text })

        val reopened = MessageDb(context)
        val feed = reopened.recent().first()
        assertEquals(listOf("no id", "no id either", "hi"), feed.map { it.text })
        // For a repeated packet the first recording is the one kept.
        assertEquals(message(100, "hi", packetId = 1), feed.last())
        // Entries at exactly 200 survive, so the cut-off keeps its own timestamp.
        reopened.prune(200)
        assertEquals(listOf(300L, 200L), reopened.recent().first().map { it.timestamp })
        db.close()
        reopened.close()
    }

    /**
     * Fixed node 7 with every other field set, so a round trip can be checked with one equality.
     */
    private fun sighting(ts: Long, packetId: Long, lat: Double = 65.0) = Sighting(
        nodeId = 7, timestamp = ts, lat = lat, lon = 25.0, altM = null, speedKmh = 4, courseDeg = null, sats = 8,
        batteryPercent = 80, volts = null, charging = false, snr = -2.5, hops = 1, packetId = packetId,
        lauma = true, channel = "alpha", rangeM = 120,
    )

    @Test
    fun positionDbDedupesAndKeepsTheNewestDot() = runBlocking {
        val db = PositionDb(context)
        db.record(sighting(100, 1))
        db.record(sighting(100, 1, lat = 66.0)) // duplicate packet: dropped
        db.record(sighting(200, 2))
        db.record(sighting(150, 3))             // late: stored, but the dot stays
        // The latest entry follows the highest timestamp (200, packet 2), not the last insert.
        assertEquals(2L, db.latest().first().getValue(7).packetId)
        // since is inclusive and the track is in ascending time.
        assertEquals(listOf(150L, 200L), db.track(7, since = 150).map { it.timestamp })
        // Three rows were stored, because only the duplicate was dropped.
        assertEquals(3, db.countSince(0))

        // unsent returns rows in insertion order (packets 1, 3, 2), not by time, and caps at the
        // given count.
        assertEquals(listOf(1L, 3L, 2L), db.unsent(10).map { it.packetId })
        // Marks the first two unsent rows, packets 1 and 3, leaving packet 2.
        db.markSent(db.unsent(2))
        assertEquals(listOf(2L), db.unsent(10).map { it.packetId })

        val reopened = PositionDb(context)
        // Whole-object equality shows every field of the newest sighting round-trips.
        assertEquals(sighting(200, 2), reopened.latest().first().getValue(7))
        // Pruning at 150 removes only the row at 100.
        reopened.prune(150)
        assertEquals(listOf(150L, 200L), reopened.track(7, 0).map { it.timestamp })
        db.close()
        reopened.close()
    }
}
