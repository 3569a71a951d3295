/*
 * Shows one dish's video with a list of nearby restaurants that serve it, and lets the user pick
 * one to order through a WhatsApp chat link, open its menu, or get directions. DetailActivity
 * reads the dish id and user coordinates from its intent, asks DetailViewModel to load restaurants
 * for that dish name, and records the screen state through AppStateManager. DetailScreen and
 * RestauranteItem render the view model's StateFlows; the item's "Menu" tap goes back through the
 * view model, and the activity opens MenuActivity once the image URL, id and name flows are all
 * set.
 */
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
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Place
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

/**
 * Entry point for the dish detail screen; it owns the view model and moves to MenuActivity when a
 * menu lookup completes.
 */
class DetailActivity : ComponentActivity() {

    /**
     * Scoped to this activity by viewModels(), so the loaded list and flows survive configuration
     * changes such as rotation instead of being fetched again.
     */
    private val viewModel: DetailViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // A missing "dish_id" becomes -1, and a missing latitude or longitude falls back to the
        // fixed coordinates given as defaults here.
        val dishId = intent.getIntExtra("dish_id", -1)
        val userLat = intent.getDoubleExtra("user_lat", -12.0431)
        val userLon = intent.getDoubleExtra("user_lon", -77.0282)

        // When no dish matches the id, nothing is loaded, no state is saved, and the content below
        // renders no DetailScreen, only the menu-launch effect.
        val currentDish = DataSource.findDishById(dishId)
        if (currentDish != null) {
            // Restaurants are looked up by the dish's name, not its id, together with the user's
            // position.
            viewModel.cargarRestaurantesCercanos(userLat, userLon, currentDish.name)
            val appStateManager = AppStateManager(this)
            // Saves the id and coordinates so the screen can be restored later; onDestroy clears
            // this only when the activity is really finishing.
            appStateManager.saveDetailState(dishId, userLat, userLon)
        }

        setContent {
            SihayMenu2Theme {
                // Each collectAsState call recomposes this content whenever its flow emits, which
                // re-keys the LaunchedEffect below.
                val listaRestaurantes by viewModel.listaRestaurantes.collectAsState()
                val imageUrl by viewModel.imageUrl.collectAsState()
                val restaurantId by viewModel.restaurantId.collectAsState()
                val restaurantName by viewModel.restaurantName.collectAsState()

                if (currentDish != null) {
                    DetailScreen(dish = currentDish, restaurantes = listaRestaurantes, viewModel = viewModel)
                }

                // Opens the menu once a restaurant's image, id and name are all available
                LaunchedEffect(imageUrl, restaurantId, restaurantName) {
                    // All three values are needed because MenuActivity receives each as an extra;
                    // while any one is still null the effect does nothing and waits for the next
                    // key change.
                    if (imageUrl != null && restaurantId != null && restaurantName != null) {
                        val intent = Intent(this@DetailActivity, MenuActivity::class.java).apply {
                            putExtra("image_url", imageUrl)
                            putExtra("PLACE_ID", restaurantId)
                            putExtra("PLACE_NAME", restaurantName)
                        }
                        startActivity(intent)
                        // If the three values stayed set, a new run of this effect (for example
                        // after the activity is recreated) would see them all non-null and open
                        // the menu again; clearing the URL right after startActivity relies on
                        // that.
                        viewModel.clearImageUrl()
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // isFinishing is false when the activity is destroyed for a configuration change, so the
        // saved state is kept then and cleared only on a real exit.
        if (isFinishing) {
            val appStateManager = AppStateManager(this)
            appStateManager.clearActivityState()
        }
    }
}

/**
 * Holds the selected restaurant and dialog flag as local Compose state; the loading, error and
 * list data come from the view model.
 */
@Composable
fun DetailScreen(dish: Dish, restaurantes: List<Restaurante>, viewModel: DetailViewModel) {
    val context = LocalContext.current
    val loading by viewModel.loading.collectAsState()
    val error by viewModel.error.collectAsState()

    var selectedRestaurant by remember { mutableStateOf<Restaurante?>(null) }
    var showDialog by remember { mutableStateOf(false) }

    // Built once per composition with no keys, so the player keeps playing across recompositions;
    // it does not rebuild if a different dish is passed later.
    val player = remember {
        // An android.resource URI of the form package/resourceId lets ExoPlayer play the raw video
        // bundled with the app.
        val uri = Uri.parse("android.resource://${context.packageName}/${dish.videoResId}")
        ExoPlayer.Builder(context).build().apply {
            setMediaItem(MediaItem.fromUri(uri))
            playWhenReady = true
            repeatMode = Player.REPEAT_MODE_ALL
            prepare()
        }
    }

    // Pairs with the remember above: the player is released exactly when this screen leaves
    // composition, so its decoder resources are not kept after the activity goes away.
    DisposableEffect(Unit) { onDispose { player.release() } }

    // Shown only when the buy button is pressed with nothing selected; both dismissing and "Ok"
    // just reset the flag.
    if (showDialog) {
        AlertDialog(
            onDismissRequest = { showDialog = false },
            title = { Text("¡Atención! 🍳") },
            text = { Text("Debes seleccionar un restaurante.") },
            confirmButton = {
                Button(
                    onClick = { showDialog = false },
                    modifier = Modifier.padding(bottom = 8.dp, end = 8.dp),
                    shape = RoundedCornerShape(50),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFF25D366),
                        contentColor = ColorBackground
                    )
                ) { Text("Ok") }
            },
            shape = RoundedCornerShape(24.dp),
            containerColor = Color(0xFF1E1E1E)
        )
    }

    // The 0.7 and 1.3 weights split the space left after the button, giving the video 35% and the
    // list 65% of it.
    Scaffold(
        modifier = Modifier.fillMaxSize(),
        containerColor = ColorBackground
    ) { innerPadding ->
        Column(modifier = Modifier.fillMaxSize().padding(innerPadding)) {

            // VIDEO
            AndroidView(
                factory = { ctx -> PlayerView(ctx).apply { setPlayer(player) } },
                modifier = Modifier.fillMaxWidth().weight(0.7f)
            )

            // LISTA DE RESTAURANTES
            Column(modifier = Modifier.fillMaxWidth().weight(1.3f).padding(16.dp)) {
                Text(
                    "Lugares cercanos para comer ${dish.name}:",
                    color = Color.White,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(bottom = 12.dp)
                )

                // The branches are checked in order, so a spinner hides any error, and an error
                // hides both the empty message and the list.
                if (loading) {
                    Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("Buscando restaurantes asociados...", color = Color.Gray, style = MaterialTheme.typography.bodyMedium)
                        Spacer(Modifier.height(16.dp))
                        CircularProgressIndicator(color = Color(0xFF39FF14), strokeWidth = 3.dp)
                    }
                } else if (error != null) {
                    // The exact string "No hay Internet" is shown red and bold; any other error
                    // message is shown gray and normal.
                    Text(
                        error!!,
                        color = if (error == "No hay Internet") Color.Red else Color.Gray,
                        fontWeight = if (error == "No hay Internet") FontWeight.Bold else FontWeight.Normal,
                        style = MaterialTheme.typography.bodyMedium
                    )
                } else if (restaurantes.isEmpty()) {
                    Text("no se encontraron restaurantes", color = Color.Gray, style = MaterialTheme.typography.bodyMedium)
                } else {
                    LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Selection is compared by id, so a restaurant stays selected even if the
                        // list is re-emitted with new objects; tapping the selected one again
                        // clears the selection.
                        items(restaurantes) { r ->
                            val isSelected = selectedRestaurant?.id == r.id
                            RestauranteItem(
                                restaurante = r,
                                viewModel = viewModel,
                                isSelected = isSelected,
                                onSelect = { selectedRestaurant = if (isSelected) null else r }
                            )
                        }
                    }
                }
            }

            // BOTÓN WHATSAPP
            Button(
                onClick = {
                    if (selectedRestaurant == null) {
                        // Pressing buy with no selection only opens the warning dialog and starts
                        // no intent.
                        showDialog = true
                    } else {
                        // selectedRestaurant is a delegated state var, so Kotlin cannot smart-cast
                        // it after the null check; the safe call is what lets this line compile.
                        val msg = "Quiero un ${dish.name} en ${selectedRestaurant?.nombre}"
                        // Uri.encode escapes the message for a query value, e.g. "Quiero un Lomo
                        // en Casa" turns its spaces into %20.
                        val url = "https://wa.me/15550000000?text=${Uri.encode(msg)}"
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    }
                },
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFF25D366),
                    contentColor = Color.White
                )
            ) { Text("COMPRAR POR WHATSAPP") }
        }
    }
}

/**
 * Draws one tappable restaurant card; selection is reported upward through onSelect, while the
 * menu and directions actions run from here.
 */
@Composable
fun RestauranteItem(restaurante: Restaurante, viewModel: DetailViewModel, isSelected: Boolean, onSelect: () -> Unit) {
    val context = LocalContext.current
    val borderColor = if (isSelected) Color(0xFF39FF14) else Color.Transparent
    // Selected cards use a lighter grey fill plus a 2dp border; unselected cards get the default
    // dark grey and no border at all.
    val containerColor = if (isSelected) Color(0xFF383838) else ColorCardDarkGrey

    Card(
        modifier = Modifier.fillMaxWidth().clickable { onSelect() },
        colors = CardDefaults.cardColors(containerColor = containerColor),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
        border = if (isSelected) BorderStroke(2.dp, borderColor) else null
    ) {
        Row(
            modifier = Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Icon(
                imageVector = Icons.Default.Place,
                contentDescription = null,
                tint = Color(0xFFD32F2F)
            )
            // padding(8.dp) on an empty Spacer gives a 16dp gap, 8dp on each side.
            Spacer(Modifier.padding(8.dp))

            // weight(1f) makes the name column take the remaining width, pushing the Menu and IR
            // actions to the right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    restaurante.nombre,
                    color = Color(0xFF39FF14),
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    if (isSelected) "Seleccionado" else "Toca para seleccionar",
                    color = if (isSelected) Color(0xFF39FF14) else Color.LightGray,
                    style = MaterialTheme.typography.bodySmall
                )
            }

            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Menu",
                    color = Color(0xFF39FF14),
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.clickable { viewModel.getMenuImageUrl(restaurante.id) }.padding(horizontal = 8.dp)
                )
                Spacer(Modifier.width(16.dp))
                Text(
                    "IR",
                    color = Color(0xFFD32F2F),
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.clickable {
                        // The stored address is used as a URI first; coordinates are used only
                        // when it is null, blank or cannot be opened.
                        val direccionGoogle = restaurante.direccion
                        if (!direccionGoogle.isNullOrBlank()) {
                            try {
                                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(direccionGoogle)))
                            } catch (e: Exception) {
                                // Builds a navigation URI from the coordinates, e.g. latitude
                                // -12.1 and longitude -77.0 give
                                // "google.navigation:q=-12.1,-77.0".
                                val navUri = Uri.parse("google.navigation:q=${restaurante.coordenadas.latitud},${restaurante.coordenadas.longitud}")
                                // setPackage restricts the intent to the Google Maps app, so the
                                // launch throws when that app is not installed.
                                val mapIntent = Intent(Intent.ACTION_VIEW, navUri).apply { setPackage("com.google.android.apps.maps") }
                                try { context.startActivity(mapIntent) } catch (e2: Exception) {
                                    // The last route is a web maps URL with the same coordinates,
                                    // which a browser can open when the maps app is absent.
                                    val webUri = Uri.parse("http://maps.google.com/?q=${restaurante.coordenadas.latitud},${restaurante.coordenadas.longitud}")
                                    context.startActivity(Intent(Intent.ACTION_VIEW, webUri))
                                }
                            }
                        } else {
                            // With no address, the same navigation-then-web order is tried
                            // straight away.
                            val navUri = Uri.parse("google.navigation:q=${restaurante.coordenadas.latitud},${restaurante.coordenadas.longitud}")
                            val mapIntent = Intent(Intent.ACTION_VIEW, navUri).apply { setPackage("com.google.android.apps.maps") }
                            try { context.startActivity(mapIntent) } catch (e: Exception) {
                                val webUri = Uri.parse("http://maps.google.com/?q=${restaurante.coordenadas.latitud},${restaurante.coordenadas.longitud}")
                                context.startActivity(Intent(Intent.ACTION_VIEW, webUri))
                            }
                        }
                    }.padding(horizontal = 8.dp)
                )
            }
        }
    }
}

/**
 * Renders only the theme with no content, so the preview stays blank.
 */
@Preview(showBackground = true)
@Composable
fun DetailActivityPreview() { SihayMenu2Theme { } }
