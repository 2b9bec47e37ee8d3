package net.torveto.lauma.domain

/** A node seen on the mesh. */
data class Contact(
    val nodeId: Long,
    val timestamp: Long,
    val hasFix: Boolean? = null,
    val battery: Battery? = null,
    val channel: String? = null,
    val snr: Double? = null,
    val hops: Int? = null,
    val lauma: Boolean = false,
) {
    /**
     * Merges [this] with `known`: the newer contact's fields win, and any it lacks
     * are taken from the older one.
     */
    fun foldInto(known: Contact?): Contact =
        when {
            // With nothing known, this contact is kept as is.
            known == null -> this
            else -> {
                // On equal timestamps this contact wins.
                val newer = if (timestamp >= known.timestamp) this else known
                val older = if (newer === this) known else this
                // Only null fields fall back to the older value; lauma stays true if either side
                // had it.
                newer.copy(
                    hasFix = newer.hasFix ?: older.hasFix,
                    battery = newer.battery ?: older.battery,
                    channel = newer.channel ?: older.channel,
                    snr = newer.snr ?: older.snr,
                    hops = newer.hops ?: older.hops,
                    lauma = newer.lauma || older.lauma,
                )
            }
        }
}

/**
 * Keep only contacts heard over one of [channels]. An empty [channels]
 * list returns an empty map without touching the receiver.
 */
fun Map<Long, Contact>.onOurChannels(channels: Collection<String>): Map<Long, Contact> {
    if (channels.isEmpty()) return emptyMap()
    // A set makes each channel lookup constant-time instead of a scan of the collection per
    // contact.
    val ours = channels.toSet()
    // A contact with a null channel is always dropped.
    return filterValues { it.channel != null && it.channel in ours }
}

/**
 * A device covered by a contact that is not older than the device's last
 * sighting takes that contact's timestamp; strictly older contacts are
 * ignored, and a missing last sighting accepts any contact. Hops, battery
 * and fix are only overlaid when the contact carries them, so a partial
 * reading with `hops=null` keeps the device's known hop count.
 */
fun List<Device>.withContacts(contacts: Map<Long, Contact>): List<Device> {
    // With no contacts the same list instance is returned, not a copy.
    if (contacts.isEmpty()) return this
    return map { d ->
        val c = contacts[d.nodeId] ?: return@map d
        // A missing lastSeen compares as the smallest Long, so any contact wins; an equal
        // timestamp is also accepted.
        if (c.timestamp < (d.lastSeen ?: Long.MIN_VALUE)) return@map d
        d.copy(
            lastSeen = c.timestamp,
            hops = c.hops ?: d.hops,
            battery = c.battery ?: d.battery,
            hasFix = c.hasFix ?: d.hasFix,
        )
    }
}

/**
 * Builds a device for a contact the phone hasn't met yet. The short name is
 * the advertised name when it isn't blank, else the node hex; the kind is
 * always [DeviceKind.NODE].
 */
fun strangerDevice(contact: Contact, name: String?): Device {
    // The arguments are positional, so their order must match Device's constructor.
    return Device(
        contact.nodeId,
        nodeHex(contact.nodeId),
        name?.takeIf { it.isNotBlank() } ?: nodeHex(contact.nodeId),
        DeviceKind.NODE,
        "#3f7fb5",
        false,
        contact.channel,
        contact.lauma,
        contact.timestamp,
        contact.hops,
        null,
        contact.battery,
        null,
        contact.hasFix,
        null,
    )
}
