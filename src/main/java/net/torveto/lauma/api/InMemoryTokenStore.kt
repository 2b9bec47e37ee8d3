/*
 * Keeps one token in a field: save overwrites it, clear sets it to null, and token returns it.
 */
package net.torveto.lauma.api

/** A TokenStore held in memory. */
class InMemoryTokenStore(initial: String? = null) : TokenStore {
    private var value: String? = initial
    override fun token() = value
    override fun save(token: String) { value = token }
    override fun clear() { value = null }
}
