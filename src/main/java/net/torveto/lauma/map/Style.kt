/*
 * Builds the MapLibre style JSON for a raster base map and defines the source, layer and
 * feature-property ids that map code shares. rasterStyle puts the glyph URL, one raster source and
 * one raster layer into a version-8 style, taking the name, maximum zoom and attribution from the
 * TileLayer.
 */
package net.torveto.lauma.map

import net.torveto.lauma.domain.TileLayer
import org.json.JSONArray
import org.json.JSONObject

const val FONT_STACK = "Open Sans Semibold"
/**
 * MapLibre fills in {fontstack} and {range} each time it fetches a block of glyphs.
 */
const val GLYPHS = "asset://glyphs/{fontstack}/{range}.pbf"

const val SOURCE_BASE = "lauma-base"
const val SOURCE_DEVICES = "lauma-devices"
const val SOURCE_INFRA = "lauma-infra"
const val SOURCE_ME = "lauma-me"
const val SOURCE_TRACK = "lauma-track"

/**
 * Shares its string with SOURCE_BASE, but a style keeps sources and layers in separate maps, so
 * the ids do not collide.
 */
const val LAYER_BASE = "lauma-base"
const val LAYER_COURSE = "lauma-device-course"
const val LAYER_DEVICES = "lauma-device-symbols"
const val LAYER_INFRA = "lauma-infra-symbols"
const val LAYER_ME = "lauma-me-dot"
const val LAYER_ME_RING = "lauma-me-ring"
const val LAYER_TRACK = "lauma-track-line"

const val PROP_COURSE = "course"
const val PROP_ICON = "icon"
const val PROP_MOVING = "moving"
const val PROP_NAME = "name"
const val PROP_NODE_ID = "node_id"

/**
 * The base layer's MapLibre style as JSON: a minimal style with a single raster
 * base source and one raster layer drawing it.
 */
fun rasterStyle(layer: TileLayer, tileUrlTemplate: String): String {
    // tileSize 256 sets the pixel size of each tile, and maxzoom is the highest zoom the source
    // requests tiles for.
    val style = JSONObject()
        .put("version", 8)
        .put("name", layer.label)
        .put("glyphs", GLYPHS)
        .put(
            "sources",
            JSONObject().put(
                SOURCE_BASE,
                JSONObject()
                    .put("type", "raster")
                    .put("tiles", JSONArray().put(tileUrlTemplate))
                    .put("tileSize", 256)
                    .put("minzoom", 0)
                    .put("maxzoom", layer.maxZoom)
                    .put("attribution", layer.attribution),
            ),
        )
        .put(
            "layers",
            JSONArray().put(
                JSONObject()
                    .put("id", LAYER_BASE)
                    .put("type", "raster")
                    .put("source", SOURCE_BASE),
            ),
        )
    // Serialized without indentation.
    return style.toString()
}
