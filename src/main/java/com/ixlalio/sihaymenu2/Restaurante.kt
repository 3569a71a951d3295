package com.ixlalio.sihaymenu2

import com.google.gson.annotations.SerializedName

// Modelo de datos para representar a un restaurante/sede
data class Restaurante(
    @SerializedName("_id")
    val id: String,

    @SerializedName("title")
    val nombre: String,

    @SerializedName("uri")
    val direccion: String?,

    @SerializedName("coordinates")
    val coordenadas: Coordenadas,

    @SerializedName("imagemenu")
    val imagemenu: String?
)
