package net.torveto.lauma.data

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import androidx.core.content.ContextCompat
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import net.torveto.lauma.domain.LatLon

/**
 * The phone's own position from Android's [LocationManager]: GPS and network updates while
 * started, seeded with the last known fix.
 */
class LocationSource(context: Context) {

    private val context = context.applicationContext
    private val manager = this.context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager

    private val _position = MutableStateFlow<LatLon?>(null)
    /** The latest fix, or null before the first one. */
    val position: StateFlow<LatLon?> = _position.asStateFlow()

    private val listener = LocationListener { fix(it) }
    private var running = false

    fun hasPermission(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    /** Starts the updates; without the permission, or when already running, nothing happens. */
    @SuppressLint("MissingPermission")
    fun start() {
        val lm = manager ?: return
        if (running || !hasPermission()) return
        running = true
        val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .filter { lm.isProviderEnabled(it) }
        // The newest last known fix stands until the first update arrives.
        providers.mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }
            .maxByOrNull { it.time }
            ?.let { fix(it) }
        for (p in providers) {
            runCatching { lm.requestLocationUpdates(p, UPDATE_MS, UPDATE_M, listener, Looper.getMainLooper()) }
        }
    }

    fun stop() {
        if (!running) return
        running = false
        runCatching { manager?.removeUpdates(listener) }
    }

    private fun fix(location: Location) {
        _position.value = LatLon(location.latitude, location.longitude)
    }

    private companion object {
        const val UPDATE_MS = 5_000L
        const val UPDATE_M = 5f
    }
}
