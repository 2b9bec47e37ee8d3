/*
 * Converts a z11 tile index to the degree bounds and centre it covers, using the inverse
 * slippy-map formulas, and round-trips the z/x/y text form.
 */
package net.torveto.lauma.domain.map

import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.pow
import kotlin.math.sinh
import net.torveto.lauma.domain.LatLon

/** One z11 slippy-map tile: where it came from and what it covers. */
data class TileCell(val x: Int, val y: Int) {

    val west: Double get() = lonOf(x)
    val east: Double get() = lonOf(x + 1)
    /**
     * Tile rows count down from the north, so y gives the north edge and y + 1 the south.
     */
    val north: Double get() = latOf(y)
    val south: Double get() = latOf(y + 1)

    val centre: LatLon get() = LatLon((north + south) / 2, (west + east) / 2)

    /** The `z/x/y` form. */
    override fun toString(): String = "$CELL_ZOOM/$x/$y"

    private fun lonOf(t: Int): Double = t / SIDE * 360.0 - 180.0

    private fun latOf(t: Int): Double {
        val m = PI * (1 - 2.0 * t / SIDE)
        return atan(sinh(m)) * 180.0 / PI
    }

    companion object {
        /**
         * 2048 tiles per axis at zoom 11; lonOf(1024) gives 0 degrees.
         */
        private val SIDE = 2.0.pow(CELL_ZOOM)

        /** Inverse of [toString]. */
        fun parse(s: String): TileCell? {
            val parts = s.split("/")
            if (parts.size != 3) return null
            // Text at any other zoom yields null.
            if (parts[0].toIntOrNull() != CELL_ZOOM) return null
            val x = parts[1].toIntOrNull() ?: return null
            val y = parts[2].toIntOrNull() ?: return null
            return TileCell(x, y)
        }
    }
}
