package net.torveto.lauma.domain.standalone

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import net.torveto.lauma.domain.mesh.CHANNEL_NAME_MAX

/**
 * Raising this keeps older versions valid, while profiles stamped above it fail validation and
 * decode to null.
 */
const val STANDALONE_PROFILE_VERSION = 1

// ignoreUnknownKeys: a profile written by a newer version (more fields) must still
// decode here instead of throwing.
private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

/** JSON encoding of a profile. */
fun encodeProfile(profile: StandaloneProfile): String = json.encodeToString(profile)

/**
 * Decode a persisted profile. Returns null for blank/malformed/corrupt payloads OR a
 * schema-invalid one (bad version/username/channel/tracker), so the caller treats it
 * as "no profile".
 */
fun decodeProfile(text: String?): StandaloneProfile? {
    if (text.isNullOrBlank()) return null
    // runCatching turns any decoding exception into null, not only malformed JSON.
    val p = runCatching { json.decodeFromString<StandaloneProfile>(text) }.getOrNull() ?: return null
    return if (isWellFormed(p)) p else null
}

private fun isWellFormed(p: StandaloneProfile): Boolean {
    if (p.version !in 1..STANDALONE_PROFILE_VERSION) return false
    if (p.username.isBlank()) return false
    if (p.createdAt < 0L) return false
    val channelNames = p.channels.map { it.name }
    // Channel names must be non-blank, unique and at most 11 bytes in UTF-8.
    if (channelNames.any { it.isBlank() || it.encodeToByteArray().size > CHANNEL_NAME_MAX }) return false
    // Duplicates shrink the set, so the sizes differ: [a, a] gives 2 against 1.
    if (channelNames.size != channelNames.toSet().size) return false
    if (p.trackers.any { it.channel.isBlank() }) return false
    val nodeIds = p.trackers.map { it.nodeId }
    // Node ids must also be unique across all trackers.
    if (nodeIds.size != nodeIds.toSet().size) return false
    return true
}
