/*
 * Keeps the nearby-restaurant screen's state as read-only StateFlows over private mutable ones.
 * cargarRestaurantesCercanos fills the list from the backend inside viewModelScope.
 * getMenuImageUrl can only pick from that list and publishes one restaurant's menu data.
 * clearImageUrl resets the URL after it has been used.
 */
package com.ixlalio.sihaymenu2

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import java.io.IOException

class DetailViewModel : ViewModel() {

    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error

    private val _listaRestaurantes = MutableStateFlow<List<Restaurante>>(emptyList())
    val listaRestaurantes: StateFlow<List<Restaurante>> = _listaRestaurantes

    // Datos del menú elegido; DetailActivity abre MenuActivity cuando los tres están puestos
    private val _imageUrl = MutableStateFlow<String?>(null)
    val imageUrl: StateFlow<String?> = _imageUrl

    private val _restaurantId = MutableStateFlow<String?>(null)
    val restaurantId: StateFlow<String?> = _restaurantId

    private val _restaurantName = MutableStateFlow<String?>(null)
    val restaurantName: StateFlow<String?> = _restaurantName

    fun cargarRestaurantesCercanos(lat: Double, lon: Double, plato: String) {
        viewModelScope.launch {
            _loading.value = true
            // A new search clears the previous error. On a non-2xx answer the old list stays and
            // only the error is set, e.g. a 500 becomes "Error del servidor (500)".
            _error.value = null
            try {
                val response = RetrofitClient.apiService.buscarRestaurantesCercanos(lat, lon, plato)
                if (response.isSuccessful) {
                    _listaRestaurantes.value = response.body() ?: emptyList()
                } else {
                    _error.value = "Error del servidor (${response.code()})"
                }
            } catch (e: IOException) {
                // Sin conexión con el backend
                _error.value = "No hay Internet"
            } finally {
                // Reset in finally, so a failed request also turns the loading flag off.
                _loading.value = false
            }
        }
    }

    // Publica la carta del restaurante elegido; sin imagen de menú no se abre nada
    fun getMenuImageUrl(id: String) {
        val restaurante = _listaRestaurantes.value.firstOrNull { it.id == id } ?: return
        if (restaurante.imagemenu.isNullOrBlank()) return
        _restaurantId.value = restaurante.id
        _restaurantName.value = restaurante.nombre
        // Set last, so anything reacting to a non-null URL already finds the id and name in place.
        _imageUrl.value = restaurante.imagemenu
    }

    /**
     * A StateFlow skips a value equal to its current one, so without this reset a second tap on
     * the same restaurant's menu would not emit.
     */
    fun clearImageUrl() {
        _imageUrl.value = null
    }
}
