package net.torveto.lauma.domain.mesh

/**
 * Source of tracker adoption keys.
 */
interface TrackerKeys {
    /**
     * An entry whose adoptKey is malformed gives null from key().
     */
    fun adoptionKeys(): List<TrackerKey>
}
