/*
 * A key function that returns null for every item given.
 */
package net.torveto.lauma.ui

object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
