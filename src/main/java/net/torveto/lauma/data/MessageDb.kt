package net.torveto.lauma.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import net.torveto.lauma.domain.Message
import net.torveto.lauma.domain.MessageOrigin
import net.torveto.lauma.domain.MessageStore

/**
 * The [MessageStore] backed by SQLite. One small row per message - sender, channel, text,
 * origin, an outbound packet's delivery error - so the feed outlives the process.
 * The first load reads at most [KEEP_ROWS] rows.
 * Synchronous SQLite runs on IO; the feed is read from the cache, loaded once per process.
 */
class MessageDb(context: Context) : SQLiteOpenHelper(context, NAME, null, VERSION), MessageStore {

    private val _recent = MutableStateFlow<List<Message>>(emptyList())
    private var loaded = false
    private val loading = Mutex()

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """CREATE TABLE message(
                 ts INTEGER NOT NULL,
                 text TEXT NOT NULL,
                 channel TEXT,
                 node INTEGER,
                 sender TEXT,
                 sender_user TEXT,
                 origin TEXT NOT NULL,
                 packet_id INTEGER,
                 sent_error TEXT)""",
        )
        // At most one row per packet id; a repeated packet is ignored on insert.
        db.execSQL("CREATE UNIQUE INDEX message_packet ON message(packet_id)")
        db.execSQL("CREATE INDEX message_ts ON message(ts)")
    }

    // Only one schema version exists so far, so there is nothing to migrate.
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    override suspend fun record(message: Message) = withContext(Dispatchers.IO) {
        val values = ContentValues().apply {
            put("ts", message.timestamp)
            put("text", message.text)
            put("channel", message.channel)
            put("node", message.nodeId)
            put("sender", message.sender)
            put("sender_user", message.senderUser)
            put("origin", message.origin.name)
            put("packet_id", message.packetId)
            put("sent_error", message.sentError)
        }
        // Loaded before the insert, so a first load cannot read this row and have it added twice.
        ensureLoaded()
        // An echo of a packet already on record is the same entry - dropped, not doubled.
        val id = writableDatabase.insertWithOnConflict(
            "message", null, values, SQLiteDatabase.CONFLICT_IGNORE,
        )
        // insertWithOnConflict returns -1 when the unique packet_id index drops the row, so the
        // cache is only updated for rows actually stored.
        if (id != -1L) {
            // Newest first, as the load query orders it; an older timestamp lands in its place.
            // The list is not cut to KEEP_ROWS here.
            _recent.value = (listOf(message) + _recent.value)
                .sortedByDescending { it.timestamp }
        }
    }

    override fun recent(): Flow<List<Message>> = flow {
        ensureLoaded()
        // The StateFlow never completes, so collectors keep receiving every later change.
        emitAll(_recent)
    }

    override suspend fun prune(cutoff: Long): Unit = withContext(Dispatchers.IO) {
        // Rows stamped exactly at the cutoff stay; with cutoff 1000, ts 1000 is kept and 999 is
        // deleted.
        writableDatabase.delete("message", "ts < ?", arrayOf(cutoff.toString()))
        // An unloaded cache is left alone; its first load reads the already-pruned table.
        if (loaded) _recent.value = _recent.value.filter { it.timestamp >= cutoff }
    }

    override suspend fun clear(): Unit = withContext(Dispatchers.IO) {
        writableDatabase.delete("message", null, null)
        _recent.value = emptyList()
        // The empty cache now matches the table, so no load is needed.
        loaded = true
    }

    // Read once per process: the cache is ground truth afterwards, and writes are mirrored
    // into it in [record]. The mutex keeps concurrent callers from loading twice.
    private suspend fun ensureLoaded() {
        if (loaded) return
        loading.withLock {
            // Checked again because another caller may have finished loading while this one
            // waited.
            if (loaded) return
            _recent.value = withContext(Dispatchers.IO) {
                // use closes the cursor even if reading a row throws.
                readableDatabase.rawQuery(
                    "SELECT $COLUMNS FROM message ORDER BY ts DESC LIMIT $KEEP_ROWS", null,
                ).use { it.all() }
            }
            loaded = true
        }
    }

    private fun Cursor.all(): List<Message> = buildList { while (moveToNext()) add(row()) }

    private fun Cursor.row() = Message(
        timestamp = getLong(0),
        text = getString(1),
        channel = stringOrNull(2),
        nodeId = longOrNull(3),
        sender = stringOrNull(4),
        senderUser = stringOrNull(5),
        // An unknown origin reads as a mesh message.
        origin = runCatching { MessageOrigin.valueOf(getString(6)) }.getOrDefault(
            MessageOrigin.MESH,
        ),
        packetId = longOrNull(7),
        sentError = stringOrNull(8),
        // Any stored origin other than RADIO reads as heard here.
        heardHere = stringOrNull(6) != MessageOrigin.RADIO.name,
    )

    /**
     * Android's getLong and getString do not report NULL as null, so the column is checked first.
     */
    private fun Cursor.stringOrNull(i: Int) = if (isNull(i)) null else getString(i)
    private fun Cursor.longOrNull(i: Int) = if (isNull(i)) null else getLong(i)

    private companion object {
        const val NAME = "messages.db"
        const val VERSION = 1

        // Most rows read into the feed on the first load.
        const val KEEP_ROWS = 500

        // The order here must match the indexes read in row(): 0 is ts, 6 is origin and 8 is
        // sent_error.
        const val COLUMNS = "ts, text, channel, node, sender, sender_user, " +
            "origin, packet_id, sent_error"
    }
}
