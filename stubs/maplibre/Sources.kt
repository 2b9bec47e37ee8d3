// Stand-in for MapLibre's style sources (org.maplibre.android.style.sources), compiled in place of the real
// SDK: a source is its id, and a GeoJSON source holds the features last handed to it.
package org.maplibre.android.style.sources

import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection

open class Source internal constructor(val id: String)

class GeoJsonSource(id: String) : Source(id) {
    private var features: List<Feature> = emptyList()

    fun setGeoJson(featureCollection: FeatureCollection) {
        features = featureCollection.features()
    }

    /** The features held, in the order given. */
    internal fun features(): List<Feature> = features
}
