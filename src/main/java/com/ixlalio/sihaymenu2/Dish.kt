package com.ixlalio.sihaymenu2

// Plato de la carta local (DataSource); videoResId apunta a su video en res/raw
data class Dish(
    val id: Int,
    val name: String,
    val price: Double,
    val videoResId: Int,
    val locations: List<Location>,
    val description: String
)
