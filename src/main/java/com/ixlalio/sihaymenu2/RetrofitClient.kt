package com.ixlalio.sihaymenu2

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

// Esta clase es un patrón "singleton" para tener una única instancia de Retrofit y ApiService en toda la app.

object RetrofitClient {

    // URL BASE desde donde se consumirán los datos; la propiedad sihaymenu.baseUrl la cambia (p. ej. al backend de stubs/)
    private val BASE_URL = System.getProperty("sihaymenu.baseUrl", "https://api.backend.example/")

    /**
     * Built on first access only; Kotlin's default lazy is synchronized, so concurrent first calls
     * still share one instance.
     */
    val apiService: ApiService by lazy {
        Retrofit.Builder()
            // Establecer la URL base
            .baseUrl(BASE_URL)
            // Agregar soporte para convertir JSON automáticamente usando Gson
            .addConverterFactory(GsonConverterFactory.create())
            // Crear la implementación real de la interfaz ApiService
            .build()
            .create(ApiService::class.java)
    }
}
