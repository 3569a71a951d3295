/*
 * Gson model that maps the JSON "latitude" and "longitude" fields onto Spanish-named properties.
 */
package com.ixlalio.sihaymenu2

import com.google.gson.annotations.SerializedName

data class Coordenadas(
    @SerializedName("latitude") val latitud: Double,
    @SerializedName("longitude") val longitud: Double
)
