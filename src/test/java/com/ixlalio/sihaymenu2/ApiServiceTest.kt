/*
 * Checks, against the local test backend, that the three read endpoints decode the backend's JSON
 * into the app's model classes and hit the expected paths.
 */
package com.ixlalio.sihaymenu2

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiServiceTest {
    @Test fun readsTheBackendsJsonIntoTheModels() = runBlocking {
        // Answers by path: the restaurant list, any order, and a mototaxi location for everything
        // else.
        TestBackend.serve { request ->
            when {
                request.path == "/places" -> TestBackend.json("""[{"_id": "r1", "title": "La Sazón", "uri": "geo:-12.0459,-77.0305",
                    "coordinates": {"latitude": -12.0459, "longitude": -77.0305}, "imagemenu": "http://127.0.0.1/menus/r1.png"}]""")
                request.path!!.startsWith("/orders/") -> TestBackend.json("""{"assigned_mototaxi_id": null,
                    "pickupLocation": {"lat": -12.0521, "lon": -77.0349}, "pickupName": "Chifa Dragón"}""")
                else -> TestBackend.json("""{"lat": -12.0488, "lng": -77.0331}""")
            }
        }
        val api = RetrofitClient.apiService
        // The JSON keys _id, title, uri, coordinates and imagemenu land in Restaurante's
        // constructor in that order.
        assertEquals(
            listOf(Restaurante("r1", "La Sazón", "geo:-12.0459,-77.0305", Coordenadas(-12.0459, -77.0305), "http://127.0.0.1/menus/r1.png")),
            api.getTodosLosRestaurantes().body()
        )
        // A JSON null for assigned_mototaxi_id stays null.
        assertEquals(Order(null, PickupLocation(-12.0521, -77.0349), "Chifa Dragón"), api.getOrder("1002").body())
        assertEquals(MototaxiLocation(-12.0488, -77.0331), api.getMototaxiLocation("mt-7").body())
        // Checks call order and exact paths, with no query string on the list call.
        assertEquals(listOf("/places", "/orders/1002", "/mototaxi/mt-7/ubicacion"), TestBackend.paths)
    }
}
