// Stand-in for MapLibre's style expressions (org.maplibre.android.style.expressions), compiled in place of
// the real SDK: the few operators the map code uses, evaluated against a feature's properties.
package org.maplibre.android.style.expressions

import org.maplibre.geojson.Feature

class Expression private constructor(private val op: String, private val args: List<Any>) {

    /** What this expression gives for [feature]. */
    internal fun eval(feature: Feature): Any? = when (op) {
        "get" -> feature.property(args[0] as String)
        "==" -> (args[0] as Expression).eval(feature) == args[1]
        else -> error("no operator $op")
    }

    companion object {
        @JvmStatic
        fun get(key: String) = Expression("get", listOf(key))

        @JvmStatic
        fun eq(compareOne: Expression, compareTwo: Boolean) = Expression("==", listOf(compareOne, compareTwo))
    }
}
