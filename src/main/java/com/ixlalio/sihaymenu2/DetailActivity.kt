package com.ixlalio.sihaymenu2

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.ixlalio.sihaymenu2.ui.theme.SihayMenu2Theme

class DetailActivity : ComponentActivity() {

    private val viewModel: DetailViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        val dishId = intent.getIntExtra("dish_id", -1)
        // These fallback coordinates are used when the caller passes no location.
        val userLat = intent.getDoubleExtra("user_lat", -12.0431)
        val userLon = intent.getDoubleExtra("user_lon", -77.0282)

        val currentDish = DataSource.findDishById(dishId)
        // If no dish matches the id, nothing is loaded or saved, and no detail screen is shown.
        if (currentDish != null) {
            viewModel.cargarRestaurantesCercanos(userLat, userLon, currentDish.name)
            val appStateManager = AppStateManager(this)
            appStateManager.saveDetailState(dishId, userLat, userLon)
        }

        setContent {
            SihayMenu2Theme {
                val listaRestaurantes by viewModel.listaRestaurantes.collectAsState()
                val imageUrl by viewModel.imageUrl.collectAsState()
                val restaurantId by viewModel.restaurantId.collectAsState()
                val restaurantName by viewModel.restaurantName.collectAsState()

                if (currentDish != null) {
                    DetailScreen(dish = currentDish, restaurantes = listaRestaurantes, viewModel = viewModel)
                }

                // Opens the menu once a restaurant's image, id and name are all available
                LaunchedEffect(imageUrl, restaurantId, restaurantName) {
                    if (imageUrl != null && restaurantId != null && restaurantName != null) {
                        val intent = Intent(this@DetailActivity, MenuActivity::class.java).apply {
                            putExtra("image_url", imageUrl)
                            putExtra("PLACE_ID", restaurantId)
                            putExtra("PLACE_NAME", restaurantName)
                        }
                        startActivity(intent)
                        // Clearing the image URL makes the check above fail, so later runs of this
                        // effect don't open the menu a second time for the same restaurant.
                        viewModel.clearImageUrl()
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Saved state is cleared only when the activity is really leaving, not when it is
        // destroyed for a configuration change.
        if (isFinishing) {
            val appStateManager = AppStateManager(this)
            appStateManager.clearActivityState()
        }
    }
}
