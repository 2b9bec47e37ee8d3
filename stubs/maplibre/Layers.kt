// Stand-in for MapLibre's style layers and their properties (org.maplibre.android.style.layers), compiled in
// place of the real SDK: a layer is its id, its source, its filter and the properties set on it.
package org.maplibre.android.style.layers

import org.maplibre.android.style.expressions.Expression

open class Layer internal constructor(val id: String, internal val sourceId: String?) {
    private val properties = HashMap<String, Any?>()

    /** Only features for which this gives true are drawn. */
    internal var filter: Expression? = null
        private set

    /**
     * Properties are only recorded in a map keyed by name, with a later value for the same name
     * replacing the earlier one, and nothing is drawn; the real MapLibre SDK passes each property
     * to its native renderer.
     */
    fun setProperties(vararg properties: PropertyValue<*>) {
        properties.forEach { this.properties[it.name] = it.value }
    }

    fun withProperties(vararg properties: PropertyValue<*>): Layer = apply { setProperties(*properties) }

    fun withFilter(filter: Expression): Layer = apply { this.filter = filter }
}

class SymbolLayer(id: String, sourceId: String) : Layer(id, sourceId)

class LineLayer(id: String, sourceId: String) : Layer(id, sourceId)

class CircleLayer(id: String, sourceId: String) : Layer(id, sourceId)

class PropertyValue<T>(val name: String, val value: T)

object PropertyFactory {
    @JvmStatic fun iconImage(value: String) = PropertyValue("icon-image", value)
    @JvmStatic fun iconImage(expression: Expression) = PropertyValue("icon-image", expression)
    @JvmStatic fun iconRotate(expression: Expression) = PropertyValue("icon-rotate", expression)
    @JvmStatic fun iconAllowOverlap(value: Boolean) = PropertyValue("icon-allow-overlap", value)
    @JvmStatic fun textField(expression: Expression) = PropertyValue("text-field", expression)
    @JvmStatic fun textFont(value: Array<String>) = PropertyValue("text-font", value)
    @JvmStatic fun textSize(value: Float) = PropertyValue("text-size", value)
    @JvmStatic fun textOffset(value: Array<Float>) = PropertyValue("text-offset", value)
    @JvmStatic fun textAnchor(value: String) = PropertyValue("text-anchor", value)
    @JvmStatic fun textHaloColor(value: Int) = PropertyValue("text-halo-color", value)
    @JvmStatic fun textHaloWidth(value: Float) = PropertyValue("text-halo-width", value)
    @JvmStatic fun lineColor(value: Int) = PropertyValue("line-color", value)
    @JvmStatic fun lineWidth(value: Float) = PropertyValue("line-width", value)
    @JvmStatic fun lineJoin(value: String) = PropertyValue("line-join", value)
    @JvmStatic fun circleRadius(value: Float) = PropertyValue("circle-radius", value)
    @JvmStatic fun circleColor(value: Int) = PropertyValue("circle-color", value)
    @JvmStatic fun circleOpacity(value: Float) = PropertyValue("circle-opacity", value)
    @JvmStatic fun circleStrokeColor(value: Int) = PropertyValue("circle-stroke-color", value)
    @JvmStatic fun circleStrokeWidth(value: Float) = PropertyValue("circle-stroke-width", value)
}
