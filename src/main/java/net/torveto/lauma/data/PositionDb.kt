package net.torveto.lauma.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import net.torveto.lauma.domain.PositionStore
import net.torveto.lauma.domain.Sighting

/**
 * Append-only positions plus a denormalised "latest fix per node".
 *
 * [record] is where dedupe happens: a packet that arrives more than once carries
 * the same packet_id, so the unique index on (node, packet_id) + IGNORE drops
 * the duplicate.
 *
 * [latest] holds one sighting per tracker. It is loaded from disk on first use;
 * [record] loads it too before adding to it, and [clear] empties it.
 */
class PositionDb(context: Context) : SQLiteOpenHelper(context, NAME, null, VERSION), PositionStore {

  private val _latest = MutableStateFlow<Map<Long, Sighting>>(emptyMap())
  private val loading = Mutex()
  // Set once [_latest] has been filled from disk; the load runs under [loading].
  private var loaded = false

  override fun onCreate(db: SQLiteDatabase) {
    db.execSQL(
      """CREATE TABLE sighting(
                 node INTEGER NOT NULL,
                 ts INTEGER NOT NULL,
                 packet_id INTEGER NOT NULL,
                 lat REAL NOT NULL,
                 lon REAL NOT NULL,
                 alt INTEGER, speed INTEGER, course INTEGER, sats INTEGER,
                 batt INTEGER, volts REAL,
                 charging INTEGER NOT NULL,
                 lauma INTEGER NOT NULL,
                 channel TEXT,
                 snr REAL, hops INTEGER,
                 -- Metres from this phone to the tracker at the moment we
                 -- heard it, when we knew where we were and the packet came
                 -- straight off the air. Null otherwise, which is ordinary.
                 range_m INTEGER,
                 -- Whether this row has been uploaded to the cloud as dev
                 -- telemetry. Nothing else reads it: the map draws a sighting
                 -- the same whether or not anyone else has seen it.
                 sent INTEGER NOT NULL DEFAULT 0)""",
    )
    db.execSQL("CREATE UNIQUE INDEX sighting_packet ON sighting(node, packet_id)")
    // Serves track(): node equality plus a ts range, already in ts order.
    db.execSQL("CREATE INDEX sighting_track ON sighting(node, ts)")
    // Serves unsent(): sent = 0, oldest first.
    db.execSQL("CREATE INDEX sighting_unsent ON sighting(sent, ts)")
  }

  /**
   * Any version change discards every stored row, including ones not yet sent.
   */
  override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    db.execSQL("DROP TABLE IF EXISTS sighting")
    onCreate(db)
  }

  override suspend fun record(sighting: Sighting) {
    withContext(Dispatchers.IO) {
      val row = ContentValues().apply {
        put("node", sighting.nodeId)
        put("ts", sighting.timestamp)
        put("packet_id", sighting.packetId)
        put("lat", sighting.lat)
        put("lon", sighting.lon)
        put("alt", sighting.altM)
        put("speed", sighting.speedKmh)
        put("course", sighting.courseDeg)
        put("sats", sighting.sats)
        put("batt", sighting.batteryPercent)
        put("volts", sighting.volts)
        // Booleans are stored as 0/1 and read back in row() as != 0.
        put("charging", if (sighting.charging) 1 else 0)
        put("lauma", if (sighting.lauma) 1 else 0)
        put("channel", sighting.channel)
        put("snr", sighting.snr)
        put("hops", sighting.hops)
        put("range_m", sighting.rangeM)
      }
      // IGNORE on the unique (node, packet_id) index == dedupe. The same packet
      // arriving more than once collapses to ONE row.
      val inserted = writableDatabase.insertWithOnConflict(
        "sighting", null, row, SQLiteDatabase.CONFLICT_IGNORE,
      )
      // A duplicate returns before touching _latest, so it cannot replace the dot.
      if (inserted == -1L) return@withContext // duplicate packet — already have it
      // Load the dots from disk first, then keep the newest sighting per node.
      ensureLoaded()
      val known = _latest.value[sighting.nodeId]
      // An older packet that arrives late is still stored, but it does not move the dot. With
      // equal timestamps, the one recorded last wins.
      if (known == null || sighting.timestamp >= known.timestamp) {
        _latest.value = _latest.value + (sighting.nodeId to sighting)
      }
    }
  }

  /**
   * Loads before emitting, so the first map a collector sees comes from disk rather than the empty
   * start value. Collectors see only the newest map, not each change.
   */
  override fun latest(): Flow<Map<Long, Sighting>> = flow {
    ensureLoaded()
    emitAll(_latest)
  }

  /**
   * since is inclusive; rows come back in ascending ts.
   */
  override suspend fun track(nodeId: Long, since: Long): List<Sighting> =
    withContext(Dispatchers.IO) {
      readableDatabase.rawQuery(
        "SELECT $COLUMNS FROM sighting WHERE node = ? AND ts >= ? ORDER BY ts",
        arrayOf(nodeId.toString(), since.toString()),
      ).use { it.all() }
    }

  override suspend fun countSince(since: Long): Int = withContext(Dispatchers.IO) {
    readableDatabase.rawQuery(
      "SELECT count(*) FROM sighting WHERE ts >= ?",
      arrayOf(since.toString()),
    ).use { if (it.moveToFirst()) it.getInt(0) else 0 }
  }

  /**
   * Oldest unsent rows first, at most limit of them.
   */
  override suspend fun unsent(limit: Int): List<Sighting> =
    withContext(Dispatchers.IO) {
      readableDatabase.rawQuery(
        "SELECT $COLUMNS FROM sighting WHERE sent = 0 ORDER BY ts LIMIT ?",
        arrayOf(limit.toString()),
      ).use { it.all() }
    }

  override suspend fun markSent(sightings: List<Sighting>) {
    withContext(Dispatchers.IO) {
      // Keyed by what makes a fix unique, not rowid: that is the key [record] dedupes on.
      if (sightings.isEmpty()) return@withContext
      val db = writableDatabase
      // One transaction for the whole batch: if any update throws, none of the rows are marked
      // sent.
      db.beginTransaction()
      try {
        for (s in sightings) {
          db.execSQL(
            "UPDATE sighting SET sent = 1 WHERE node = ? AND packet_id = ?",
            arrayOf(s.nodeId, s.packetId),
          )
        }
        db.setTransactionSuccessful()
      } finally {
        db.endTransaction()
      }
    }
  }

  override suspend fun prune(cutoff: Long) {
    withContext(Dispatchers.IO) {
      writableDatabase.delete("sighting", "ts < ?", arrayOf(cutoff.toString()))
    }
  }

  /**
   * Deletes every sighting from disk and empties the latest dots too.
   */
  override suspend fun clear() {
    withContext(Dispatchers.IO) {
      writableDatabase.delete("sighting", null, null)
      _latest.value = emptyMap()
      // Everything is gone, so there is nothing on disk left to find either.
      loaded = true
    }
  }

  private suspend fun ensureLoaded() {
    if (loaded) return
    loading.withLock {
      // Checked again under the lock so a caller that waited does not reload and overwrite
      // sightings added since the first load.
      if (loaded) return
      withContext(Dispatchers.IO) {
        // The newest row per node: SQLite takes the bare columns from the max(ts) row.
        _latest.value = readableDatabase.rawQuery(
          "SELECT $COLUMNS, max(ts) FROM sighting GROUP BY node",
          null,
        ).use { it.all() }.associateBy { it.nodeId }
      }
      // Set only after _latest is filled, so the unlocked check never passes while the map is
      // still empty.
      loaded = true
    }
  }

  private fun android.database.Cursor.all(): List<Sighting> = buildList {
    while (moveToNext()) add(row(this@all))
  }

  /**
   * Indices follow the order of COLUMNS (node 0, ts 1, packet_id 2, … range_m 16), so reordering
   * COLUMNS breaks every field here. In ensureLoaded the extra max(ts) lands at index 17 and is
   * never read.
   */
  private fun row(c: android.database.Cursor): Sighting = Sighting(
    nodeId = c.getLong(0),
    timestamp = c.getLong(1),
    lat = c.getDouble(3),
    lon = c.getDouble(4),
    altM = c.intOrNull(5),
    speedKmh = c.intOrNull(6),
    courseDeg = c.intOrNull(7),
    sats = c.intOrNull(8),
    batteryPercent = c.intOrNull(9),
    volts = c.doubleOrNull(10),
    charging = c.getInt(11) != 0,
    lauma = c.getInt(12) != 0,
    channel = if (c.isNull(13)) null else c.getString(13),
    snr = c.doubleOrNull(14),
    hops = c.intOrNull(15),
    packetId = c.getLong(2),
    rangeM = c.intOrNull(16),
  )

  /**
   * Checked first because getInt would read NULL as 0.
   */
  private fun android.database.Cursor.intOrNull(i: Int) =
    if (isNull(i)) null else getInt(i)

  private fun android.database.Cursor.doubleOrNull(i: Int) =
    if (isNull(i)) null else getDouble(i)

  private companion object {
    const val NAME = "positions.db"
    // An upgrade drops and recreates the table (see onUpgrade).
    const val VERSION = 5
    const val COLUMNS =
      "node, ts, packet_id, lat, lon, alt, speed, course, sats, batt, volts, charging, lauma, channel, snr, hops, range_m"
  }
}
