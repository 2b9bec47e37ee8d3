// Stand-in for MapLibre's entry point (org.maplibre.android.MapLibre), compiled in place of the real SDK
// whose renderer is native code no JVM loads: it only keeps the one instance for the application.
package org.maplibre.android

import android.content.Context

class MapLibre private constructor(private val context: Context) {
    companion object {
        private var instance: MapLibre? = null

        /** The instance for this application; a new application (as each test has) gets its own. */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): MapLibre {
            val app = context.applicationContext ?: context
            return instance?.takeIf { it.context === app } ?: MapLibre(app).also { instance = it }
        }
    }
}
