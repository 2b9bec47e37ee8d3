package net.torveto.lauma.map

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import net.torveto.lauma.domain.Device
import net.torveto.lauma.domain.InfraNode
import net.torveto.lauma.domain.LatLon
import net.torveto.lauma.domain.TileLayer
import net.torveto.lauma.domain.TrackPoint
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView

/**
 * The map surface. A thin Compose wrapper: it owns the [MapView], wires its
 * lifecycle, and hands the overlay and camera updates to a [MapController].
 */
@Composable
fun LaumaMap(
    layer: TileLayer?,
    tileUrlTemplate: String?,
    devices: List<Device>,
    /** Infrastructure nodes to show while [showInfra] is on. */
    infra: List<InfraNode>,
    /** Whether the infrastructure layer is on. */
    showInfra: Boolean,
    track: List<TrackPoint>,
    trackColour: String?,
    /** The phone's own position, or null when unknown. */
    myPosition: LatLon?,
    followTarget: LatLon?,
    centreOn: CentreRequest?,
    /** Camera centre applied once when the map is ready, or null for the default camera. */
    initialCentre: LatLon?,
    /** Screen px of the map obscured at its bottom edge; passed to the controller. */
    bottomInsetPx: Int = 0,
    onDeviceClick: (Long) -> Unit,
    onUserMovedMap: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val density = LocalDensity.current.density
    val lifecycleOwner = LocalLifecycleOwner.current

    // Markers are rebuilt per density; the controller lives for the whole composition.
    val markers = remember(density) { MarkerFactory(density) }
    val controller = remember { MapController(markers) }

    // Callbacks are remembered once; `rememberUpdatedState` keeps them fresh for the
    // long-lived MapLibre listeners without re-registering every recomposition.
    val onDeviceClickState = rememberUpdatedState(onDeviceClick)
    val onUserMovedMapState = rememberUpdatedState(onUserMovedMap)

    // Created once per composition, so the map-ready callback below sees only the first
    // initialCentre; later values never re-seed the camera.
    val mapView = remember {
        MapView(context).also { mv ->
            mv.getMapAsync { map ->
                // Rotation, tilt and compass off; attribution shown, logo hidden.
                map.uiSettings.apply {
                    isRotateGesturesEnabled = false
                    isTiltGesturesEnabled = false
                    isAttributionEnabled = true
                    isLogoEnabled = false
                    isCompassEnabled = false
                }

                // Seed the camera with the initial centre so the first drawn frame is
                // at the user's area. No follow: this only places the starting view.
                if (initialCentre != null) {
                    map.cameraPosition = CameraPosition.Builder()
                        .target(LatLng(initialCentre.lat, initialCentre.lon))
                        .zoom(11.0)
                        .build()
                }

                // Only a user gesture counts as the user moving the map;
                // programmatic camera moves don't report it.
                map.addOnCameraMoveStartedListener { reason ->
                    if (reason == MapLibreMap.OnCameraMoveStartedListener.REASON_API_GESTURE) {
                        // Reading .value at call time invokes the newest lambda, not the one
                        // captured when the listener was added.
                        onUserMovedMapState.value()
                    }
                }

                // Marker tap: resolve the tapped point to a rendered device feature
                // and report its node_id.
                map.addOnMapClickListener { point ->
                    val screen = map.projection.toScreenLocation(point)
                    // Only features rendered in the "lauma-device-symbols" layer count as hits;
                    // the first feature wins when markers overlap.
                    val hit = map.queryRenderedFeatures(screen, LAYER_DEVICES)
                        .firstOrNull()
                    // A missing node_id yields null and the tap falls through; a fractional number
                    // is truncated by toLong.
                    val id = hit?.getNumberProperty(PROP_NODE_ID)?.toLong()
                    if (id != null) {
                        onDeviceClickState.value(id)
                        // Returning true consumes the click; false lets other map click listeners
                        // handle it.
                        true
                    } else {
                        false
                    }
                }

                // Attached only once the map is ready, after the listeners are in place; the
                // effects below may reach the controller before this runs.
                controller.attach(map)
            }
        }
    }

    // Forward map view lifecycle events, and tear down the MapView + controller on leave.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // No saved instance state is restored.
                Lifecycle.Event.ON_CREATE -> mapView.onCreate(null)
                Lifecycle.Event.ON_START -> mapView.onStart()
                Lifecycle.Event.ON_RESUME -> mapView.onResume()
                Lifecycle.Event.ON_PAUSE -> mapView.onPause()
                Lifecycle.Event.ON_STOP -> mapView.onStop()
                Lifecycle.Event.ON_DESTROY -> mapView.onDestroy()
                else -> Unit
            }
        }
        // A late-added observer still receives the events up to the current state, so the view
        // catches up on create, start and resume.
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            // The observer is removed first, so no further lifecycle event reaches the destroyed
            // view.
            mapView.onDestroy()
            controller.detach()
        }
    }

    // ---- Reactive overlay pipeline: viewport state in, map mutations out. ----

    // Re-applies the basemap when the layer or its tile URL changes; waits until both are known.
    LaunchedEffect(layer?.id, tileUrlTemplate) {
        // Keyed on the layer id, so a different layer object with the same id does not re-apply.
        val l = layer ?: return@LaunchedEffect
        val tmpl = tileUrlTemplate ?: return@LaunchedEffect
        controller.setLayer(l, tmpl)
    }

    // Effect keys compare with equals, so an equal new list does not re-run this.
    LaunchedEffect(devices) { controller.setDevices(devices) }

    // With the infrastructure layer off, the controller gets an empty list.
    LaunchedEffect(infra, showInfra) {
        controller.setInfra(if (showInfra) infra else emptyList())
    }

    // The track and its colour are applied together.
    LaunchedEffect(track, trackColour) { controller.setTrack(track, trackColour) }

    LaunchedEffect(myPosition) { controller.setMyPosition(myPosition) }

    LaunchedEffect(bottomInsetPx) { controller.setBottomInset(bottomInsetPx) }

    // Follows the target whenever it changes; a null target does nothing.
    LaunchedEffect(followTarget) {
        if (followTarget != null) controller.follow(followTarget)
    }

    // A one-shot centre: each new request re-fires the effect.
    LaunchedEffect(centreOn) {
        // A request equal to the previous one does not re-fire.
        if (centreOn != null) controller.follow(centreOn.target)
    }

    // The factory returns the remembered view, so recomposition never builds a second MapView.
    AndroidView(
        factory = { mapView },
        modifier = modifier,
    )
}
