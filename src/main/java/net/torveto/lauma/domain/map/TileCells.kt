package net.torveto.lauma.domain.map

import kotlin.math.PI
import kotlin.math.pow
import net.torveto.lauma.domain.LatLon
import net.torveto.lauma.domain.distanceM

/** Grid level of a cell. */
const val CELL_ZOOM = 11

/** Shallowest zoom level a cell covers. */
const val MIN_ZOOM = 6

/** Deepest zoom level a cell covers. */
const val MAX_ZOOM = 18

const val OFFLINE_LAYER = "maastokartta"

/** How many cells the byte budget holds. */
const val CELL_BUDGET = 4

const val TILE_GENERATION = 2

/** Estimated bytes of one tile at each zoom level. */
private val TILE_BYTES = mapOf(
    6 to 17944L,
    7 to 19642L,
    8 to 14648L,
    9 to 15466L,
    10 to 19814L,
    11 to 22128L,
    12 to 20478L,
    13 to 13653L,
    14 to 12481L,
    15 to 8062L,
    16 to 4856L,
    17 to 5879L,
    18 to 4813L,
)

/** Tiles one z11 cell covers at [zoom]. */
fun tilesAt(zoom: Int): Long = if (zoom > CELL_ZOOM) 1L shl ((zoom - CELL_ZOOM) * 2) else 1L

/** Tiles in one cell from [MIN_ZOOM] down to [maxZoom]. */
fun cellTiles(maxZoom: Int = MAX_ZOOM): Long = (MIN_ZOOM..maxZoom).sumOf { tilesAt(it) }

/** Estimated bytes of one cell, 10000 a tile where a level has no figure. */
fun cellBytes(maxZoom: Int = MAX_ZOOM): Long =
    (MIN_ZOOM..maxZoom).sumOf { z -> tilesAt(z) * (TILE_BYTES[z] ?: 10_000L) }

/** Bytes allowed for [CELL_BUDGET] cells. */
fun budgetBytes(maxZoom: Int = MAX_ZOOM): Long = CELL_BUDGET.toLong() * cellBytes(maxZoom)

/** The cell a position stands in, by the slippy-map formula. */
fun cellOf(at: LatLon): TileCell {
    // 2048 cells a side at zoom 11.
    val n = 2.0.pow(CELL_ZOOM)
    // Clamped to the Mercator limit so tan and 1/cos stay finite; nearer the poles lands in the
    // edge rows.
    val lat = at.lat.coerceIn(-85.05112878, 85.05112878) * PI / 180.0
    // Longitude -180 gives column 0 and 0 gives 1024.
    val x = kotlin.math.floor((at.lon + 180.0) / 360.0 * n).toInt()
    // Rows count from the north: the equator gives row 1024.
    val y = kotlin.math.floor((1.0 - kotlin.math.ln(kotlin.math.tan(lat) + 1.0 / kotlin.math.cos(lat)) / PI) / 2.0 * n).toInt()
    return TileCell(x, y)
}

/**
 * What gives way, in order: the cell furthest from [from] first, then cells of
 * another layer than [keep]'s. [keep] itself is left out.
 */
fun evictionOrder(held: Collection<StoredCell>, from: LatLon, keep: StoredCell?): List<StoredCell> =
    held.filter { it != keep }.sortedWith(
        compareByDescending<StoredCell> { distanceM(from, it.cell.centre) }
            .thenBy { it.layer == keep?.layer },
    )
