package net.torveto.lauma.domain.map

/** A held (cell, layer) record. */
data class StoredCell(
    val cell: TileCell,
    val layer: String,
) {
    /**
     * Reads as "11/x/y (layer)" through TileCell's toString.
     */
    override fun toString(): String = "$cell ($layer)"
}
