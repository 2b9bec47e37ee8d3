package net.torveto.lauma.domain

/** Persistence of account + devices. */
interface RosterStore {
    suspend fun save(account: Account, devices: List<Device>)
    /**
     * Nullable result; callers must handle having no roster to restore.
     */
    suspend fun load(): Roster?
    fun clear()
}
