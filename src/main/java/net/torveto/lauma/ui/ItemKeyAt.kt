/*
 * Turns a per-item key function into a key lookup by index.
 */
package net.torveto.lauma.ui

class ItemKeyAt(
    private val key: (item: Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
