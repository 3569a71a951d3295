package com.ixlalio.sihaymenu2

// Última posición conocida de un mototaxi (GET mototaxi/{id}/ubicacion)
data class MototaxiLocation(
    val lat: Double,
    val lng: Double
)
