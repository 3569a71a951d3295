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

class UbicacionMototaxistaActivity : ComponentActivity() {

    private var mototaxiId: String? = null

    /**
     * Registered as a field so it exists before the activity starts, as registerForActivityResult
     * requires.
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
        var trackingType = "MOTO" // Tipo de seguimiento por defecto

        intent.data?.let { uri ->
            val pathSegments = uri.getPathSegments()

            // Links with fewer than two path segments are ignored, so the ID then comes from the
            // MOTOTAXI_ID extra.
            if (pathSegments.size >= 2) {
                // Any segment equal to "order" selects ORDER tracking; either way the ID is the
                // last segment.
                if (pathSegments.contains("order")) {
                    trackingType = "ORDER"
                    trackingId = uri.lastPathSegment
                } else {
                    trackingType = "MOTO"
                    trackingId = uri.lastPathSegment
                }
            }
        }

        if (trackingId == null) {
            trackingId = intent.getStringExtra("MOTOTAXI_ID")
        }

        val orderId = intent.getStringExtra("ORDER_ID")
        val mototaxiName = intent.getStringExtra("MOTOTAXI_NAME")
        val deliveryAddress = intent.getStringExtra("DELIVERY_ADDRESS")
        // Fallback coordinates used when the caller passes none; they are stored as the delivery
        // point.
        val deliveryLat = intent.getDoubleExtra("DELIVERY_LAT", -12.046374)
        val deliveryLng = intent.getDoubleExtra("DELIVERY_LNG", -77.042793)

        // Saved only when both IDs exist; the stored mototaxiId is the tracking ID, which may be
        // an order ID taken from a link.
        if (orderId != null && trackingId != null) {
            val appStateManager = AppStateManager(this)
            appStateManager.saveUbicacionState(
                orderId = orderId,
                mototaxiId = trackingId,
                mototaxiName = mototaxiName ?: "",
                deliveryAddress = deliveryAddress ?: "",
                latitude = deliveryLat,
                longitude = deliveryLng
            )
        }

        askLocationPermission()

        setContent {
            SihayMenu2Theme {
                Scaffold(modifier = Modifier.fillMaxSize()) { innerPadding ->
                    Box(modifier = Modifier.padding(innerPadding)) {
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
        // Clears saved state only when the activity is closing for good, not when it is recreated
        // after a configuration change.
        if (isFinishing) {
            val appStateManager = AppStateManager(this)
            appStateManager.clearActivityState()
        }
    }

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
