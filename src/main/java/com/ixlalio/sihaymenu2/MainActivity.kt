/*
 * Shows the launch screen: a scrolling list of dish cards, each looping a muted video inside an
 * animated gradient border. Tapping a card opens DetailActivity with the dish id and the user's
 * coordinates. On a fresh start the activity first asks AppStateManager for the last saved screen
 * and reopens it with its stored extras. Otherwise it records itself as the current screen, and it
 * clears that record when it finishes for good. The location comes from the last known fix of any
 * enabled provider, read right away or after the permission prompt. It is held in Compose state
 * and passed down through MainScreen to each FoodCard's click handler, so a later grant recomposes
 * the list with the new value.
 */
package com.ixlalio.sihaymenu2

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.ixlalio.sihaymenu2.ui.theme.SihayMenu2Theme
import kotlinx.coroutines.launch
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.unit.dp

// PALETA DE COLORES ROJA Y NEGRA
val ColorBackground = Color(0xFF121212) // Fondo base casi negro
val ColorCardDarkGrey = Color(0xFF2C2C2C)
val ColorTitleGold = Color(0xFFFFE082)
val ColorCardWineRed = Color(0xFFB71C1C)
val ColorTextLight = Color(0xFFE0E0E0)

/**
 * Holds the location state and the saved-screen bookkeeping; the composables below keep only
 * animation, layout and player state of their own.
 */
class MainActivity : ComponentActivity() {

    // Última ubicación conocida del usuario; null hasta tener permiso y una lectura
    private var userLocation by mutableStateOf<Location?>(null)

    // Registered as a property initializer because result launchers must be registered before the
    // activity is started. On a grant it reads the last fix once; on a denial userLocation stays
    // null and the cards fall back to fixed coordinates.
    private val requestPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            if (isGranted) userLocation = lastKnownLocation()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // Al iniciar de cero se reabre la última pantalla guardada con sus datos
        if (savedInstanceState == null && !resumeLastScreen()) {
            // Reached only on a fresh launch with nothing to resume, which means no screen was
            // saved or its data map was missing. A restored instance skips both calls, so a
            // rotation does not relaunch the saved screen a second time.
            AppStateManager(this).saveCurrentActivity(AppStateManager.ACTIVITY_MAIN)
        }

        // Checked on every creation, including restores, so an earlier grant is used without a
        // prompt; otherwise the system dialog is shown and the answer arrives in
        // requestPermissionLauncher.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            userLocation = lastKnownLocation()
        } else {
            requestPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
        }

        // Content is set even after resumeLastScreen started another activity, so this screen is
        // still built and stays beneath the resumed one in the back stack.
        setContent {
            SihayMenu2Theme {
                MainScreen(userLocation = userLocation)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // isFinishing is false during a configuration change, so the saved screen survives a
        // rotation but is forgotten once this activity is really closed.
        if (isFinishing) {
            AppStateManager(this).clearActivityState()
        }
    }

    @Suppress("MissingPermission") // solo se llama con el permiso concedido
    private fun lastKnownLocation(): Location? {
        // Walks the enabled providers in the order LocationManager returns them and keeps the
        // first cached fix. No new location request is made, so the result is null when no
        // provider is enabled or none has a cached fix.
        val locationManager = getSystemService(LOCATION_SERVICE) as LocationManager
        return locationManager.getProviders(true)
            .firstNotNullOfOrNull { locationManager.getLastKnownLocation(it) }
            ?.let { Location(it.latitude, it.longitude) }
    }

    // Returns true only when a screen other than main was saved and its data map was found, after
    // starting that screen with extras rebuilt from the map; every other case returns false.
    private fun resumeLastScreen(): Boolean {
        val appStateManager = AppStateManager(this)
        val intent = when (appStateManager.getCurrentActivity()) {
            AppStateManager.ACTIVITY_MENU -> appStateManager.getMenuData()?.let { data ->
                Intent(this, MenuActivity::class.java)
                    .putExtra("image_url", data["imageUrl"] as String?)
                    .putExtra("PLACE_ID", data["restaurantId"] as String?)
                    .putExtra("PLACE_NAME", data["restaurantName"] as String?)
            }
            // The detail map must hold dishId, userLat and userLng, because these casts are to
            // non-null types and throw otherwise; the string fields in the other branches may be
            // absent and then travel as null extras.
            AppStateManager.ACTIVITY_DETAIL -> appStateManager.getDetailData()?.let { data ->
                Intent(this, DetailActivity::class.java)
                    .putExtra("dish_id", data["dishId"] as Int)
                    .putExtra("user_lat", data["userLat"] as Double)
                    .putExtra("user_lon", data["userLng"] as Double)
            }
            // Delivery coordinates must be stored as Doubles for the same reason, while the four
            // text fields are cast to nullable strings.
            AppStateManager.ACTIVITY_UBICACION -> appStateManager.getUbicacionData()?.let { data ->
                Intent(this, UbicacionMototaxistaActivity::class.java)
                    .putExtra("ORDER_ID", data["orderId"] as String?)
                    .putExtra("MOTOTAXI_ID", data["mototaxiId"] as String?)
                    .putExtra("MOTOTAXI_NAME", data["mototaxiName"] as String?)
                    .putExtra("DELIVERY_ADDRESS", data["deliveryAddress"] as String?)
                    .putExtra("DELIVERY_LAT", data["deliveryLat"] as Double)
                    .putExtra("DELIVERY_LNG", data["deliveryLng"] as Double)
            }
            else -> null
        } ?: return false
        // The elvis above has already returned false when no intent was built, so intent is
        // non-null here.
        startActivity(intent)
        return true
    }
}

/**
 * The same userLocation goes to every card, so a new location value recomposes the whole list.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainScreen(
    userLocation: Location?
) {
    // Título con interactividad ligera
    val titleScale = remember { Animatable(1f) }
    // This scope is tied to the composition, so a bounce still running when the screen leaves is
    // cancelled.
    val scope = rememberCoroutineScope()

    Scaffold(
        containerColor = ColorBackground,
        topBar = {
            CenterAlignedTopAppBar(
                title = {
                    val interactionSource = remember { MutableInteractionSource() }
                    Text(
                        text = "Sihaymenu",
                        modifier = Modifier
                            .scale(titleScale.value)
                            .clickable(
                                interactionSource = interactionSource,
                                indication = null
                            ) {
                                // Each tap shrinks the title to 85% over 100 ms and then grows it
                                // back over another 100 ms. A tap during a bounce cancels the
                                // running animateTo, including its pending second step, and the
                                // new bounce starts from the current scale.
                                scope.launch {
                                    titleScale.animateTo(0.85f, tween(100))
                                    titleScale.animateTo(1f, tween(100))
                                }
                            },
                        style = TextStyle(
                            color = Color(0xFFFF6D00), // Título brillante en color ámbar
                            fontSize = 34.sp,
                            fontWeight = FontWeight.Black,
                            fontFamily = FontFamily.Serif,
                            shadow = Shadow(
                                color = Color.Black.copy(alpha = 0.5f),
                                offset = Offset(4f, 4f),
                                blurRadius = 8f
                            )
                        )
                    )
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color.Black, // Barra superior en negro profundo
                    titleContentColor = Color(0xFFFF6D00)
                )
            )
        }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .padding(innerPadding)
                .fillMaxSize()
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Gap between the app bar and the first card; the list adds its own 20 dp of padding
            // at the bottom.
            Spacer(Modifier.height(16.dp))
            LazyColumn(
                verticalArrangement = Arrangement.spacedBy(16.dp),
                contentPadding = PaddingValues(bottom = 20.dp)
            ) {
                val dishes = DataSource.dishes
                // The index is ignored and no key is given, so cards are tracked by their position
                // in DataSource.dishes.
                itemsIndexed(dishes) { _, dish ->
                    FoodCard(
                        dish = dish,
                        userLocation = userLocation
                    )
                }
            }
        }
    }
}

@Composable
fun FoodCard(
    dish: Dish,
    userLocation: Location?
) {
    val context = LocalContext.current
    val view = LocalView.current

    // Last measured placement of the card, rewritten on every layout pass. It stays null until the
    // first layout, which is why the click handler falls back to a plain startActivity.
    var cardLayoutCoordinates by remember { mutableStateOf<LayoutCoordinates?>(null) }

    // Animación del borde reactivo con el color luminoso
    val infiniteTransition = rememberInfiniteTransition(label = "shimmer")
    // Climbs from 0 to 2000 in 1500 ms at constant speed and then jumps back to 0, never
    // reversing; each card runs its own transition.
    val translateAnim by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 2000f,
        animationSpec = infiniteRepeatable(
            animation = tween(1500, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "shimmer_translate"
    )

    // Se utiliza el brillo para la animación del borde.
    val shimmerBrush = Brush.linearGradient(
        colors = listOf(
            Color(0xFFFF6D00),
            Color(0xFFFFB74D),
            Color(0xFFFF6D00)
        ),
        start = Offset.Zero,
        end = Offset(x = translateAnim, y = translateAnim),
        tileMode = TileMode.Clamp
    )

    // The border gradient runs from the card's top-left corner along the diagonal to
    // (translateAnim, translateAnim) in pixels, and with Clamp everything past the end takes the
    // last stop color. At 750 ms the end is at (1000, 1000), so the light middle stop sits near
    // (500, 500) and sweeps outward as the value grows.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .onGloballyPositioned { coordinates ->
                cardLayoutCoordinates = coordinates
            }
            .clickable {
                // These extra keys match the ones resumeLastScreen rebuilds for DetailActivity.
                val intent = Intent(context, DetailActivity::class.java).apply {
                    putExtra("dish_id", dish.id)
                    // Without a location fix these fixed coordinates are sent instead, so
                    // DetailActivity always receives both values.
                    putExtra("user_lat", userLocation?.latitude ?: -12.0431)
                    putExtra("user_lon", userLocation?.longitude ?: -77.0282)
                }

                // Animación de escala desde la posición de la tarjeta, si ya se conoce
                cardLayoutCoordinates?.let { coords ->
                    val pos = coords.positionInRoot()
                    val size = coords.size

                    // The position is measured from the Compose root, which is the same LocalView
                    // passed here, so the new screen grows out of the card's own rectangle, given
                    // in pixels.
                    val options = ActivityOptionsCompat.makeScaleUpAnimation(
                        view, pos.x.toInt(), pos.y.toInt(), size.width, size.height
                    )
                    context.startActivity(intent, options.toBundle())
                } ?: run {
                    context.startActivity(intent)
                }
            },
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(containerColor = Color.Black), // Fondo de la tarjeta en negro
        elevation = CardDefaults.cardElevation(defaultElevation = 6.dp),
        border = BorderStroke(
            width = 4.dp,
            brush = shimmerBrush
        )
    ) {
        // The fixed 220 dp height gives the player a bounded box to fill.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                // Damos una altura fija a la caja de video para visibilidad consistente
                .height(220.dp)
                .background(Color.Black) // Fondo negro por si el video tarda en cargar
        ) {
            // El video ocupa todo el ancho y tiene la altura definida
            MenuVideoPlayer(videoResId = dish.videoResId)
        }
    }
}

/**
 * Builds one ExoPlayer each time this call enters composition and releases it when the call
 * leaves, for example when its card scrolls out of the lazy list. A card that comes back builds a
 * new player and starts the video over.
 */
@Composable
fun MenuVideoPlayer(videoResId: Int) {
    val context = LocalContext.current
    val exoPlayer = remember {
        // The android.resource scheme with the numeric id lets ExoPlayer read the raw video
        // packaged with the app.
        val videoUri = Uri.parse("android.resource://${context.packageName}/$videoResId")
        ExoPlayer.Builder(context).build().apply {
            setMediaItem(MediaItem.fromUri(videoUri))
            repeatMode = Player.REPEAT_MODE_ONE // Repetir video
            playWhenReady = true // Reproducir automáticamente
            volume = 0f // Mantener el silencio
            prepare()
        }
    }
    // The Unit key means the release runs only when the call leaves composition, never on
    // recomposition.
    DisposableEffect(Unit) { onDispose { exoPlayer.release() } }
    // The factory runs once per view, so the player is attached once and there is no update block.
    AndroidView(
        factory = { PlayerView(it).apply {
            player = exoPlayer
            useController = false // Ocultar controles para una experiencia más limpia (visual pura)
            resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM // Llenar el espacio sin distorsionar
        }},
        modifier = Modifier.fillMaxSize() // Ocupar todo el espacio asignado por el contenedor padre
    )
}

/**
 * Renders with no location, the same state the screen has before permission is granted.
 */
@Preview(showBackground = true)
@Composable
fun MainScreenPreview() {
    SihayMenu2Theme {
        MainScreen(userLocation = null)
    }
}
