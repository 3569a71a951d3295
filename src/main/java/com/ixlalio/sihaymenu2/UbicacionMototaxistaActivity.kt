/*
 * Shows a live map that follows a mototaxi, found either by the mototaxi's own id or through an
 * order that names the assigned mototaxi. The activity takes the tracking id and mode from a deep
 * link's path, or else from the MOTOTAXI_ID extra. It saves order details through AppStateManager,
 * asks for fine location permission, then hands the id and mode to MototaxiLocationScreen. That
 * composable polls the backend every five seconds and writes the mototaxi position and the pickup
 * point into Compose state, which the GoogleMap redraws as markers. The saved state is cleared
 * only when the activity finishes for good.
 */
package com.ixlalio.sihaymenu2

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import com.ixlalio.sihaymenu2.ui.theme.SihayMenu2Theme
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.tooling.preview.Preview
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.MapProperties
import com.google.maps.android.compose.MapUiSettings
import com.google.maps.android.compose.Marker
import com.google.maps.android.compose.MarkerState
import com.google.maps.android.compose.rememberCameraPositionState
import kotlinx.coroutines.delay

class UbicacionMototaxistaActivity : ComponentActivity() {

    private var mototaxiId: String? = null

    /**
     * Registered as a property initializer so it exists before the activity starts. A denial only
     * shows a toast, and the map screen is still shown.
     */
    private val requestPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            if (!isGranted) {
                Toast.makeText(
                    this,
                    "Permiso de ubicación necesario",
                    Toast.LENGTH_LONG
                ).show()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Si se abrió desde un enlace, el último segmento de la ruta es el ID a seguir
        var trackingId: String? = null
        // Stays MOTO unless the link path contains an "order" segment.
        var trackingType = "MOTO" // Tipo de seguimiento por defecto

        intent.data?.let { uri ->
            val pathSegments = uri.pathSegments

            // Links need at least two path segments. For example, /order/abc gives
            // ["order","abc"], so the mode is ORDER with id "abc", while /moto/xyz gives MOTO with
            // id "xyz". The "order" segment may sit anywhere in the path, and the id is always the
            // last segment. A one-segment path leaves trackingId null.
            if (pathSegments.size >= 2) {
                if (pathSegments.contains("order")) {
                    trackingType = "ORDER"
                    trackingId = uri.lastPathSegment
                } else {
                    trackingType = "MOTO"
                    trackingId = uri.lastPathSegment
                }
            }
        }

        // The extra is read only when no usable link supplied an id.
        if (trackingId == null) {
            trackingId = intent.getStringExtra("MOTOTAXI_ID")
        }

        val orderId = intent.getStringExtra("ORDER_ID")
        val mototaxiName = intent.getStringExtra("MOTOTAXI_NAME")
        val deliveryAddress = intent.getStringExtra("DELIVERY_ADDRESS")
        // These fallback coordinates are stored only when the caller omits the extras.
        val deliveryLat = intent.getDoubleExtra("DELIVERY_LAT", -12.046374)
        val deliveryLng = intent.getDoubleExtra("DELIVERY_LNG", -77.042793)

        // State is persisted only when both an order id and a tracking id exist, and a missing
        // name or address is saved as an empty string.
        if (orderId != null && trackingId != null) {
            val appStateManager = AppStateManager(this)
            appStateManager.saveUbicacionState(
                orderId = orderId,
                mototaxiId = trackingId,
                mototaxiName = mototaxiName ?: "",
                deliveryAddress = deliveryAddress ?: "",
                deliveryLat = deliveryLat,
                deliveryLng = deliveryLng
            )
        }

        // Runs before setContent, so the screen's own permission check may still see the
        // permission as not yet granted.
        askLocationPermission()

        setContent {
            SihayMenu2Theme {
                Scaffold(modifier = Modifier.fillMaxSize()) { innerPadding ->
                    Box(modifier = Modifier.padding(innerPadding)) {
                        // trackingId is a local var captured by the content lambda, so Kotlin
                        // cannot smart-cast it and the !! below is needed.
                        if (trackingId != null) {
                            MototaxiLocationScreen(
                                trackingId = trackingId!!,
                                trackingType = trackingType
                            )
                        } else {
                            Text("No se especificó un ID de seguimiento.")
                        }
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // isFinishing is false during configuration changes such as rotation, so the saved
        // tracking state survives those and is cleared only on a real exit.
        if (isFinishing) {
            val appStateManager = AppStateManager(this)
            appStateManager.clearActivityState()
        }
    }

    /**
     * Launches the system dialog only when the permission is not already held.
     */
    private fun askLocationPermission() {
        if (
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }
}

@Composable
fun MototaxiLocationScreen(trackingId: String, trackingType: String = "MOTO") {
    val context = LocalContext.current
    // Stays null until the first successful location response, and the mototaxi marker is hidden
    // until then.
    var motoLocation by remember { mutableStateOf<LatLng?>(null) }
    val cameraPositionState = rememberCameraPositionState {
        // Default fallback if location is disabled, e.g. Lima Center
        position = CameraPosition.fromLatLngZoom(LatLng(-12.0464, -77.0428), 15f)
    }

    // Center the camera on the user's last known location
    val fusedLocationClient = remember { LocationServices.getFusedLocationProviderClient(context) }
    // Keyed on Unit, so it runs once per entry into composition. If permission is missing at that
    // moment, or lastLocation reports no fix, the camera keeps the fallback position.
    LaunchedEffect(Unit) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            fusedLocationClient.lastLocation.addOnSuccessListener { location ->
                if (location != null) {
                    cameraPositionState.position = CameraPosition.fromLatLngZoom(
                        LatLng(location.latitude, location.longitude), 16f // street level zoom
                    )
                }
            }
        }
    }

    // Poll backend for the Mototaxi ID & Location
    var restaurantLocation by remember { mutableStateOf<LatLng?>(null) }
    var restaurantName by remember { mutableStateOf("Restaurante") }
    // In MOTO mode trackingId is the mototaxi id itself; in ORDER mode this starts null and is
    // filled from the order.
    var currentMototaxiId by remember { mutableStateOf<String?>(if (trackingType == "MOTO") trackingId else null) }

    // Restarts polling whenever trackingId or trackingType changes; the delay sits outside both try
    // blocks, so cancelling the effect ends the loop there instead of being caught.
    LaunchedEffect(trackingId, trackingType) {
        // The order is fetched again on every pass. A newly assigned mototaxi id therefore
        // replaces the old one, and null fields keep their previous values.
        while (true) {
            try {
                if (trackingType == "ORDER") {
                    // Failures on the order fetch are caught here, so the location fetch below
                    // still runs with the last known mototaxi id.
                    try {
                        val orderResponse = RetrofitClient.apiService.getOrder(trackingId)
                        if (orderResponse.isSuccessful && orderResponse.body() != null) {
                            val order = orderResponse.body()!!
                            order.assigned_mototaxi_id?.let { currentMototaxiId = it }
                            order.pickupLocation?.let {
                                restaurantLocation = LatLng(it.lat, it.lon)
                            }
                            order.pickupName?.let { restaurantName = it }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                
                // In ORDER mode, until the order reports an assigned mototaxi, only the order is
                // polled.
                if (currentMototaxiId != null) {
                    val locResponse = RetrofitClient.apiService.getMototaxiLocation(currentMototaxiId!!)
                    if (locResponse.isSuccessful && locResponse.body() != null) {
                        val m = locResponse.body()!!
                        // The location body exposes lng, while the order's pickup location above
                        // uses lon.
                        motoLocation = LatLng(m.lat, m.lng)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            delay(5000)
        }
    }

    // Built once per composition, so the dark style resource is loaded a single time and not on
    // every recomposition.
    val mapProperties = remember {
        mutableStateOf(
            MapProperties(
                isMyLocationEnabled = true,
                mapStyleOptions = MapStyleOptions.loadRawResourceStyle(context, R.raw.map_style_dark)
            )
        )
    }

    GoogleMap(
        modifier = Modifier.fillMaxSize(),
        cameraPositionState = cameraPositionState,
        properties = mapProperties.value,
        uiSettings = MapUiSettings(zoomControlsEnabled = false)
    ) {
        motoLocation?.let { pos ->
            val customIcon = remember(context) {
                bitmapDescriptorResized(context, R.drawable.mototaxi, 150, 110)
            }
            Marker(
                state = MarkerState(position = pos),
                icon = customIcon,
                title = "Tu Pedido",
                snippet = "En camino"
            )
        }

        // Only ORDER mode ever sets restaurantLocation, so in MOTO mode this marker never appears.
        restaurantLocation?.let { pos ->
            Marker(
                state = MarkerState(position = pos),
                icon = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_VIOLET),
                title = restaurantName,
                snippet = "Restaurante"
            )
        }
    }
}

// Draws a drawable resource at the given size into a bitmap descriptor for map markers
fun bitmapDescriptorResized(context: Context, resId: Int, width: Int, height: Int): BitmapDescriptor? {
    // Returns null when the resource cannot be loaded, and the marker then gets a null icon.
    val drawable = ContextCompat.getDrawable(context, resId) ?: return null
    // Bounds must be set before drawing. The drawable is stretched to exactly width by height,
    // without keeping its aspect ratio.
    drawable.setBounds(0, 0, width, height)
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    drawable.draw(canvas)
    return BitmapDescriptorFactory.fromBitmap(bitmap)
}

@Preview(showBackground = true)
@Composable
fun MototaxiLocationScreenPreview() {
    SihayMenu2Theme {
        // Uses the default MOTO mode, so it would poll the backend for mototaxi "12345" if the
        // preview ran the effects.
        MototaxiLocationScreen(trackingId = "12345")
    }
}
