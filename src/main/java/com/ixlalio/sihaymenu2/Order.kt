package com.ixlalio.sihaymenu2

// Pedido tal como lo devuelve el backend en GET orders/{id}; los campos faltan mientras no se asignan
data class Order(
    val assigned_mototaxi_id: String?,
    val pickupLocation: PickupLocation?,
    val pickupName: String?
)

// Punto de recojo del pedido (el restaurante)
data class PickupLocation(
    val lat: Double,
    val lon: Double
)
