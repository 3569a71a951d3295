package com.ixlalio.sihaymenu2

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UbicacionMototaxistaActivityTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    private fun track(intent: Intent, check: () -> Unit) =
        ActivityScenario.launch<UbicacionMototaxistaActivity>(intent).use { check() }

    /** A link, routed by the manifest's intent filter as the system would. */
    private fun link(uri: String): Intent {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
        val target = app.packageManager.resolveActivity(intent, 0)!!.activityInfo
        return intent.setClassName(target.packageName, target.name)
    }

    /**
     * Every order answers with mt-7 assigned; every other path gets the same location.
     */
    private fun serveTracking() = TestBackend.serve { request ->
        if (request.path!!.startsWith("/orders/")) {
            TestBackend.json("""{"assigned_mototaxi_id": "mt-7", "pickupLocation": {"lat": -12.0459, "lon": -77.0305}, "pickupName": "La Sazón"}""")
        } else {
            TestBackend.json("""{"lat": -12.0488, "lng": -77.0331}""")
        }
    }

    @Test fun extraOrMototaxiLinkPollsThatMototaxisLocation() {
        serveTracking()
        track(Intent(app, UbicacionMototaxistaActivity::class.java).putExtra("MOTOTAXI_ID", "mt-7")) {
            assertTrue(TestBackend.awaitPath("/mototaxi/mt-7/ubicacion"))
        }
        // The last path segment of a mototaxi link is the id, here mt-9.
        track(link("sihaymenu://seguimiento/mototaxi/mt-9")) {
            assertTrue(TestBackend.awaitPath("/mototaxi/mt-9/ubicacion"))
        }
    }

    @Test fun orderLinkPollsTheOrderThenItsAssignedMototaxi() {
        serveTracking()
        track(link("sihaymenu://seguimiento/order/1001")) {
            assertTrue(TestBackend.awaitPath("/mototaxi/mt-7/ubicacion"))
            // Polling keeps adding requests, so only the first two are compared: the order, then
            // its mototaxi.
            assertEquals(listOf("/orders/1001", "/mototaxi/mt-7/ubicacion"), TestBackend.paths.take(2))
        }
    }

    @Test fun withoutAnIdItSaysSo() = track(Intent(app, UbicacionMototaxistaActivity::class.java)) {
        // With neither an extra nor a link, the activity shows this message.
        compose.onNodeWithText("No se especificó un ID de seguimiento.").assertExists()
    }

    @Test fun orderIdWithATrackingIdRecordsTheTrackingState() {
        serveTracking()
        val state = AppStateManager(app)
        track(Intent(app, UbicacionMototaxistaActivity::class.java).putExtra("MOTOTAXI_ID", "mt-7")) {
            // A mototaxi id alone saves no tracking state.
            assertNull(state.getUbicacionData())
        }
        val intent = Intent(app, UbicacionMototaxistaActivity::class.java)
            .putExtra("MOTOTAXI_ID", "mt-7").putExtra("ORDER_ID", "1001").putExtra("MOTOTAXI_NAME", "Juan")
            .putExtra("DELIVERY_ADDRESS", "Jr. Ucayali 100").putExtra("DELIVERY_LAT", -12.046).putExtra("DELIVERY_LNG", -77.03)
        track(intent) {
            assertEquals(AppStateManager.ACTIVITY_UBICACION, state.getCurrentActivity())
            // State is saved only with the order id and delivery data; coordinates come back as
            // Float widened to Double.
            assertEquals(
                mapOf("orderId" to "1001", "mototaxiId" to "mt-7", "mototaxiName" to "Juan", "deliveryAddress" to "Jr. Ucayali 100",
                    "deliveryLat" to -12.046f.toDouble(), "deliveryLng" to -77.03f.toDouble()),
                state.getUbicacionData()
            )
        }
    }
}
