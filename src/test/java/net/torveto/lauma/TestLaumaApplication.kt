// Stand-in glue: the app under Robolectric as a phone would hold it. Robolectric picks this class for
// LaumaApplication by its name; before the app builds its singletons it puts the software keystore in
// place (SessionStore opens in onCreate), the simulated radios in Bluetooth range, a GPS fix and a
// working network (the active one validated, as a phone online has it).
package net.torveto.lauma

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.keystore.SoftKeyStore
import stubs.radio.BleRadios
import stubs.radio.MeshRadio

class TestLaumaApplication : LaumaApplication() {
    override fun onCreate() {
        SoftKeyStore.install()
        BleRadios.install(this, MeshRadio.load())
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = HERE_LAT
            longitude = HERE_LON
            accuracy = 8f
            time = System.currentTimeMillis()
        }
        val locations = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)
        val net = getSystemService(ConnectivityManager::class.java)!!
        val validated = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) }
        shadowOf(net).setNetworkCapabilities(net.activeNetwork, validated)
        super.onCreate()
    }

    companion object {
        /** The phone's position: beside the seeded hunting party (stubs/cloud/seed.json). */
        const val HERE_LAT = 66.5030
        const val HERE_LON = 25.7280
    }
}
