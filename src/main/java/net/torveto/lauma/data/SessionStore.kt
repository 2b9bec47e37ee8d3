/*
 * Keeps the app's session, settings and secrets in one encrypted SharedPreferences file and serves
 * them through the token, tracker-key, prefs, secret and clock-offset interfaces it implements.
 * The file is opened once when the object is built, and every accessor reads and writes that same
 * instance. Plain values sit under one key each. Lists are stored as JSON strings that read back
 * as empty when missing or unreadable, and raw secrets are Base64 strings under a prefix plus
 * channel name or node id. All writes use apply(), so later reads in the process see them at once
 * while disk writes happen in the background.
 */
package net.torveto.lauma.data

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import net.torveto.lauma.api.TokenStore
import net.torveto.lauma.domain.ChannelRead
import net.torveto.lauma.domain.Prefs
import net.torveto.lauma.domain.mesh.ADOPT_KEY_LEN
import net.torveto.lauma.domain.mesh.ChannelKey
import net.torveto.lauma.domain.mesh.TrackerKey
import net.torveto.lauma.domain.mesh.TrackerKeys
import net.torveto.lauma.domain.radio.ClockOffset
import net.torveto.lauma.domain.radio.ClockOffsets
import net.torveto.lauma.domain.standalone.SecretStore

/**
 * Speicher für die Sitzung: Token, Basis-URL des Backends,
 * UI-Sprache, Schalter und Schlüssel.
 *
 * Alles liegt in [EncryptedSharedPreferences] — verschlüsselt mit einem
 * MasterKey aus dem Android-Keystore.
 */
class SessionStore(context: Context) : TokenStore, TrackerKeys, Prefs, SecretStore, ClockOffsets {

    /**
     * Built during construction, so a failure in both open attempts makes the constructor throw.
     */
    private val prefs: SharedPreferences = open(context)

    /** Öffnet den verschlüsselten Speicher. Schlägt das Öffnen fehl,
     *  wird die Datei gelöscht und neu angelegt. */
    private fun open(context: Context): SharedPreferences =
        try {
            // Any exception from create, such as a stored keyset that no longer decrypts, leads to
            // deleting the file and building a fresh one, which discards every stored value; a
            // second failure is not caught.
            create(context)
        } catch (e: Exception) {
            // Removes the file named by FILE so the retry starts from an empty store.
            context.deleteSharedPreferences(FILE)
            create(context)
        }

    /**
     * Gets or creates the AES256-GCM master key in the Android Keystore. Key names are encrypted
     * deterministically with AES256-SIV so lookups by name still work, and values are encrypted
     * with AES256-GCM.
     */
    private fun create(context: Context): SharedPreferences {
        val key = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        return EncryptedSharedPreferences.create(
            context,
            FILE,
            key,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    /**
     * Returns null when no token has been saved or after clear() or a base URL change.
     */
    override fun token(): String? = prefs.getString(KEY_TOKEN, null)

    override fun save(token: String) {
        prefs.edit().putString(KEY_TOKEN, token).apply()
    }

    /**
     * Removes only the token and the two key lists; settings, base URL, PSKs and activation keys
     * stay.
     */
    override fun clear() {
        prefs.edit()
            .remove(KEY_TOKEN)
            .remove(KEY_CHANNELS)
            .remove(KEY_TRACKERS)
            .apply()
    }

    /** Basis-URL des Backends; ein Wechsel verwirft Token und Schlüssel. */
    var baseUrl: String
        get() = prefs.getString(KEY_BASE, DEFAULT_BASE_URL) ?: DEFAULT_BASE_URL
        set(value) {
            // Normalizes before storing, e.g. "  host/api//  " becomes "host/api", because trimEnd
            // removes every trailing slash.
            val clean = value.trim().trimEnd('/')
            // Compares against the getter, which yields DEFAULT_BASE_URL when nothing is stored,
            // so setting the default on a fresh store, or the same URL with a trailing slash,
            // keeps the session.
            if (clean == baseUrl) return
            // Andere Basis heißt andere Sitzung — Schlüssel der alten Instanz
            // dürfen nicht in die neue geraten.
            prefs.edit()
                .putString(KEY_BASE, clean)
                .remove(KEY_TOKEN)
                .remove(KEY_CHANNELS)
                .remove(KEY_TRACKERS)
                .apply()
        }

    /** Erzwungene Sprache oder null für Systemsprache. */
    var language: String?
        get() = prefs.getString(KEY_LANG, null)
        set(value) {
            val editor = prefs.edit()
            // Removing the key rather than storing null makes the getter return null again,
            // meaning the system language.
            if (value == null) editor.remove(KEY_LANG) else editor.putString(KEY_LANG, value)
            editor.apply()
        }

    /**
     * Reads false when never set.
     */
    override var infraOnMap: Boolean
        get() = prefs.getBoolean(KEY_INFRA_MAP, false)
        set(value) {
            prefs.edit().putBoolean(KEY_INFRA_MAP, value).apply()
        }

    override var offline: Boolean
        get() = prefs.getBoolean(KEY_OFFLINE, false)
        set(value) {
            prefs.edit().putBoolean(KEY_OFFLINE, value).apply()
        }

    /** Kartenkacheln offline halten (Kachel-Cache). Standard an. */
    var offlineMaps: Boolean
        get() = prefs.getBoolean(KEY_OFFLINE_MAPS, true)
        set(value) {
            prefs.edit().putBoolean(KEY_OFFLINE_MAPS, value).apply()
        }

    /** Cache-Generation der Kartenkacheln. */
    var tileGeneration: Int
        get() = prefs.getInt(KEY_TILE_GENERATION, 1)
        set(value) {
            prefs.edit().putInt(KEY_TILE_GENERATION, value).apply()
        }

    /** Geräte-Statistiken mitsenden (opt-out, Standard an). */
    override var devStats: Boolean
        get() = prefs.getBoolean(KEY_DEV_STATS, true)
        set(value) {
            prefs.edit().putBoolean(KEY_DEV_STATS, value).apply()
        }

    /** Absturzberichte (opt-out, Standard an). */
    override var crashReports: Boolean
        get() = prefs.getBoolean(KEY_CRASH_REPORTS, true)
        set(value) {
            prefs.edit().putBoolean(KEY_CRASH_REPORTS, value).apply()
        }

    /** Adresse des Funk-Senders, oder null. */
    var radioAddress: String?
        get() = prefs.getString(KEY_RADIO, null)
        set(value) {
            val editor = prefs.edit()
            if (value == null) editor.remove(KEY_RADIO) else editor.putString(KEY_RADIO, value)
            editor.apply()
        }

    override var channelKeys: List<ChannelKey>
        get() {
            // A missing key gives an empty list; malformed JSON also gives an empty list, but the
            // bad string stays stored until the next write replaces it.
            val raw = prefs.getString(KEY_CHANNELS, null) ?: return emptyList()
            return runCatching {
                json.decodeFromString<List<ChannelKey>>(raw)
            }.getOrDefault(emptyList())
        }
        set(value) {
            // Replaces the whole stored list; callers must pass the complete list, not a change.
            prefs.edit()
                .putString(KEY_CHANNELS, json.encodeToString(value))
                .apply()
        }

    override var trackerKeys: List<TrackerKey>
        get() {
            // Same read rules as channelKeys: missing or undecodable data yields an empty list.
            val raw = prefs.getString(KEY_TRACKERS, null) ?: return emptyList()
            return runCatching {
                json.decodeFromString<List<TrackerKey>>(raw)
            }.getOrDefault(emptyList())
        }
        set(value) {
            prefs.edit()
                .putString(KEY_TRACKERS, json.encodeToString(value))
                .apply()
        }

    /**
     * Returns the same stored list as trackerKeys, decoded anew on each call.
     */
    override fun adoptionKeys(): List<TrackerKey> = trackerKeys

    override var msgChannel: String?
        get() = prefs.getString(KEY_MSG_CHANNEL, null)
        set(value) {
            val editor = prefs.edit()
            if (value == null) editor.remove(KEY_MSG_CHANNEL) else editor.putString(KEY_MSG_CHANNEL, value)
            editor.apply()
        }

    override var msgSeen: List<ChannelRead>
        get() {
            // A missing key or decode failure yields an empty list, so every channel then counts
            // as having no read record here.
            val raw = prefs.getString(KEY_MSG_SEEN, null) ?: return emptyList()
            return runCatching {
                json.decodeFromString<List<ChannelRead>>(raw)
            }.getOrDefault(emptyList())
        }
        set(value) {
            prefs.edit()
                .putString(KEY_MSG_SEEN, json.encodeToString(value))
                .apply()
        }

    override var clockOffsets: List<ClockOffset>
        get() {
            // Decoded on each read; an empty list results when nothing is stored or decoding
            // fails.
            val raw = prefs.getString(KEY_CLOCK_OFFSETS, null) ?: return emptyList()
            return runCatching {
                json.decodeFromString<List<ClockOffset>>(raw)
            }.getOrDefault(emptyList())
        }
        set(value) {
            prefs.edit()
                .putString(KEY_CLOCK_OFFSETS, json.encodeToString(value))
                .apply()
        }

    /** id der zuletzt gewählten Untergrundkarte, oder null für den Standard. */
    override var layerId: String?
        get() = prefs.getString(KEY_LAYER, null)
        set(value) {
            val editor = prefs.edit()
            if (value == null) editor.remove(KEY_LAYER) else editor.putString(KEY_LAYER, value)
            editor.apply()
        }

    // ── Eigenständig-Geheimnisse ([SecretStore]) ──────────────────────────────
    // Kanalschlüssel und Anlern-Schlüssel liegen wie das Sitzungstoken
    // verschlüsselt.

    override fun psk(channel: String): ByteArray? = bytes(KEY_PSK + channel)

    override fun putPsk(channel: String, psk: ByteArray) {
        // Accepts 1 to PSK_MAX bytes; an empty key is rejected, which matches bytes() treating an
        // empty decode as missing.
        require(psk.isNotEmpty() && psk.size <= PSK_MAX) { "a channel key is 1..32 bytes" }
        // Stored under KEY_PSK plus the channel name, so each channel has its own entry and a new
        // key overwrites the old one.
        putBytes(KEY_PSK + channel, psk)
    }

    override fun forgetPsk(channel: String) {
        prefs.edit().remove(KEY_PSK + channel).apply()
    }

    /**
     * The entry name is KEY_ADOPT plus the node id in decimal, e.g. node 42 gives KEY_ADOPT
     * followed by "42".
     */
    override fun activationKey(nodeId: Long): ByteArray? = bytes(KEY_ADOPT + nodeId)

    override fun putActivationKey(nodeId: Long, key: ByteArray) {
        // Only keys of exactly ADOPT_KEY_LEN bytes are stored, so a read never returns another
        // length unless the entry was written elsewhere.
        require(key.size == ADOPT_KEY_LEN) { "an activation key is 10 bytes" }
        putBytes(KEY_ADOPT + nodeId, key)
    }

    override fun forgetActivationKey(nodeId: Long) {
        prefs.edit().remove(KEY_ADOPT + nodeId).apply()
    }

    /**
     * Removes every entry whose name starts with either secret prefix and leaves the token, lists
     * and settings alone. The inner apply block only queues removals on the editor, and the
     * trailing apply() commits them together.
     */
    override fun forgetAll() {
        prefs.edit().apply {
            prefs.all.keys
                .filter { it.startsWith(KEY_PSK) || it.startsWith(KEY_ADOPT) }
                .forEach(::remove)
        }.apply()
    }

    /**
     * Returns null when the key is missing, the text is not valid Base64, or it decodes to zero
     * bytes.
     */
    @OptIn(ExperimentalEncodingApi::class)
    private fun bytes(key: String): ByteArray? =
        prefs.getString(key, null)?.let { runCatching { Base64.decode(it) }.getOrNull() }
            ?.takeIf { it.isNotEmpty() }

    @OptIn(ExperimentalEncodingApi::class)
    private fun putBytes(key: String, value: ByteArray) {
        // Uses the standard Base64 alphabet, the same one bytes() decodes.
        prefs.edit().putString(key, Base64.encode(value)).apply()
    }

    companion object {
        /**
         * File name used both for creation and for the delete-and-recreate path in open.
         */
        private const val FILE = "lauma_session"
        private const val KEY_TOKEN = "token"
        private const val KEY_BASE = "base_url"
        private const val KEY_LANG = "language"
        private const val KEY_OFFLINE = "offline"
        private const val KEY_OFFLINE_MAPS = "offline_maps"
        private const val KEY_TILE_GENERATION = "tile_generation"
        private const val KEY_INFRA_MAP = "infra_on_map"
        private const val KEY_DEV_STATS = "dev_stats"
        private const val KEY_CRASH_REPORTS = "crash_reports"
        private const val KEY_RADIO = "radio_address"
        private const val KEY_CHANNELS = "channel_keys"
        private const val KEY_TRACKERS = "tracker_keys"
        private const val KEY_MSG_CHANNEL = "msg_channel"
        private const val KEY_MSG_SEEN = "msg_seen"
        private const val KEY_CLOCK_OFFSETS = "clock_offsets"
        private const val KEY_LAYER = "layer"

        // Eigenständig-Geheimnisse (Base64-Blob je Kanal bzw. Sender)
        private const val KEY_PSK = "sa_psk_"
        /**
         * Both secret prefixes must stay distinct from every other key name, because forgetAll
         * selects entries by prefix alone.
         */
        private const val KEY_ADOPT = "sa_adopt_"

        /**
         * ignoreUnknownKeys lets stored JSON with fields the current classes lack still decode
         * instead of reading back as an empty list.
         */
        private val json = Json { ignoreUnknownKeys = true }

        /** Öffentliche Web-URL. */
        val DEFAULT_WEB_URL = "https://app.example"

        /** Standard-Backend. */
        val DEFAULT_BASE_URL = "https://app.example"

        /**
         * Upper bound enforced by putPsk; reads do not check it.
         */
        private const val PSK_MAX = 32
    }
}
