/*
 * A key function that returns null for any item it is given.
 */
package net.torveto.lauma.ui

object PickerItemsNullKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
