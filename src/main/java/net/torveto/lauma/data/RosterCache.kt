/*
 * Saves the account and device list with a timestamp in seconds as JSON and reads it back, both on
 * the IO dispatcher. Read and write failures are logged and swallowed, so load yields null for a
 * missing or unreadable file.
 */
package net.torveto.lauma.data

import android.content.Context
import android.util.Log

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

import net.torveto.lauma.domain.Account
import net.torveto.lauma.domain.Device
import net.torveto.lauma.domain.Roster
import net.torveto.lauma.domain.RosterStore

/**
 * The node's roster, kept between launches as one small JSON file in the
 * app's own storage.
 */
class RosterCache(context: Context) : RosterStore {

    private val file = File(context.filesDir, FILE)

    override suspend fun save(account: Account, devices: List<Device>) = withContext(Dispatchers.IO) {
        // Milliseconds are floored to seconds: 12345 ms gives 12.
        val snapshot = Roster(account, devices, System.currentTimeMillis() / 1000)
        // The temp file sits in the same directory as the target, so the rename stays within that
        // directory.
        val tmp = File(file.parentFile, "$FILE.tmp")

        runCatching {
            tmp.writeText(json.encodeToString(Roster.serializer(), snapshot))
            // Atomic where the filesystem allows it; otherwise copy over and drop the temp file.
            if (!tmp.renameTo(file)) {
                file.writeText(tmp.readText())
                tmp.delete()
            }
        }.onFailure { Log.w(TAG, "could not write the roster cache", it) }
        // Returns Unit explicitly so the block does not yield the Result from runCatching.
        Unit
    }

    override suspend fun load(): Roster? = withContext(Dispatchers.IO) {
        if (!file.exists()) return@withContext null

        runCatching { json.decodeFromString(Roster.serializer(), file.readText()) }
            .onFailure { Log.w(TAG, "discarding an unreadable roster cache", it) }
            .getOrNull()
    }

    override fun clear() {
        runCatching { file.delete() }
    }

    private companion object {
        /**
         * ignoreUnknownKeys lets a file with extra fields still decode; encodeDefaults writes
         * fields even when they hold default values.
         */
        val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

        const val FILE = "roster.json"

        const val TAG = "LaumaRoster"
    }
}
