/*
 * Declares the Retrofit GET endpoints the app calls; every method is a suspend call returning the
 * raw Response, so callers check the HTTP status and body themselves.
 */
package com.ixlalio.sihaymenu2

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

interface ApiService {

    @GET("places")
    suspend fun getTodosLosRestaurantes(): Response<List<Restaurante>>

    /**
     * Same "places" path as above, narrowed by lat, lng and plato query parameters.
     */
    @GET("places")
    suspend fun buscarRestaurantesCercanos(
        @Query("lat") latitud: Double,
        @Query("lng") longitud: Double,
        @Query("plato") plato: String
    ): Response<List<Restaurante>>

    @GET("orders/{id}")
    suspend fun getOrder(@Path("id") id: String): Response<Order>

    @GET("mototaxi/{id}/ubicacion")
    suspend fun getMototaxiLocation(@Path("id") id: String): Response<MototaxiLocation>

}
