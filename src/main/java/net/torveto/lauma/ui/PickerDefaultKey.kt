package net.torveto.lauma.ui

/** Returns null for every item. */
object PickerDefaultKey : (Any?) -> Any? {
    /**
     * The item is ignored, so every item shares the same null key.
     */
    override fun invoke(item: Any?) = null
}
