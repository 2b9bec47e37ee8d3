package net.torveto.lauma.domain.radio

import net.torveto.lauma.api.Offline
import net.torveto.lauma.domain.Sighting

/**
 * Where sightings get uploaded.
 */
interface SightingSink {
    /** Upload [sightings]; the count that landed, or [Offline]. */
    @Throws(Offline::class)
    suspend fun uploadSightings(sightings: List<Sighting>): Int
}
