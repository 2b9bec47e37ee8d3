/*
 * Abstracts profile persistence: load and save suspend, while clear does not.
 */
package net.torveto.lauma.domain.standalone

interface StandaloneProfileStore {
    suspend fun load(): StandaloneProfile?
    suspend fun save(profile: StandaloneProfile)
    fun clear()
}
