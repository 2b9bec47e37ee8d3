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
