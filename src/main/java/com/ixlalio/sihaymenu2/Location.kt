package com.ixlalio.sihaymenu2

// Un punto geográfico: la ubicación del usuario o de un plato
data class Location(
    val latitude: Double,
    val longitude: Double
)
