/*
 * Drives DetailActivity under Robolectric with the local test backend. Each test launches it as a
 * dish card would and waits for the restaurant list. It then taps buttons and inspects the intents
 * started and the state AppStateManager saved. Two restaurants are served, one with an address and
 * a menu image and one with neither, so each button's fallback is exercised.
 */
package com.ixlalio.sihaymenu2

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DetailActivityTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    /**
     * r1 has a uri and a menu image, r2 an empty uri and a null imagemenu; the IR and Menu tests
     * rely on this difference.
     */
    private val restaurantes = """[
        {"_id": "r1", "title": "La Sazón", "uri": "geo:-12.0459,-77.0305", "imagemenu": "http://127.0.0.1/menus/r1.png",
         "coordinates": {"latitude": -12.0459, "longitude": -77.0305}},
        {"_id": "r2", "title": "Chifa Dragón", "uri": "", "imagemenu": null,
         "coordinates": {"latitude": -12.0521, "longitude": -77.0349}}]"""

    /** Opens dish [dishId] as a tapped card does, with the backend answering [answer]. */
    private fun openDish(dishId: Int, answer: MockResponse, check: () -> Unit) {
        // The answer is installed before launch because the activity asks for restaurants as it
        // starts; serve also empties the recorded paths.
        TestBackend.serve { answer }
        val intent = Intent(app, DetailActivity::class.java)
            .putExtra("dish_id", dishId).putExtra("user_lat", -12.05).putExtra("user_lon", -77.03)
        ActivityScenario.launch<DetailActivity>(intent).use { check() }
    }

    /**
     * Substring match, so waiting for "500" also finds the longer server-error message; fails
     * after 10 seconds.
     */
    private fun waitForText(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun openRestaurants(check: () -> Unit) = openDish(1, TestBackend.json(restaurantes)) {
        waitForText("La Sazón")
        check()
    }

    @Test fun listsTheNearbyRestaurantsForTheDish() = openRestaurants {
        compose.onNodeWithText("Chifa Dragón").assertExists()
        // The ViewModel's lon parameter goes out as lng, and the dish name is percent-encoded in
        // plato.
        assertEquals(listOf("/places?lat=-12.05&lng=-77.03&plato=Aj%C3%AD%20de%20Gallina"), TestBackend.paths)
        // Coordinates come back as Float widened to Double, so -12.05 is compared as -12.05f and
        // not as the exact double.
        assertEquals(mapOf("dishId" to 1, "userLat" to -12.05f.toDouble(), "userLng" to -77.03f.toDouble()), AppStateManager(app).getDetailData())
    }

    @Test fun emptyUnreachableAndFailingBackendsEachShowTheirMessage() {
        // Dish 2 is tried with an empty list, a dropped connection and a 500 answer; the last
        // shows as "Error del servidor (500)" from DetailViewModel.
        openDish(2, TestBackend.json("[]")) { waitForText("no se encontraron restaurantes") }
        openDish(2, MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START)) { waitForText("No hay Internet") }
        openDish(2, MockResponse().setResponseCode(500)) { waitForText("500") }
    }

    /**
     * This test expects dish 14 to match nothing: no request goes out and no detail state is
     * saved.
     */
    @Test fun unknownDishLoadsAndSavesNothing() = openDish(14, TestBackend.json(restaurantes)) {
        compose.waitForIdle()
        assertEquals(emptyList<String>(), TestBackend.paths)
        assertNull(AppStateManager(app).getDetailData())
    }

    @Test fun whatsappOrdersFromTheSelectedRestaurantOnly() = openRestaurants {
        compose.onNodeWithText("COMPRAR POR WHATSAPP").performClick()
        compose.onNodeWithText("Debes seleccionar un restaurante.").assertExists()
        compose.onNodeWithText("Ok").performClick()
        assertNull(shadowOf(app).nextStartedActivity)

        compose.onNodeWithText("La Sazón").performClick()
        compose.onNodeWithText("Seleccionado").assertExists()
        compose.onNodeWithText("COMPRAR POR WHATSAPP").performClick()
        // The message carries the dish and the selected restaurant's name, percent-encoded.
        assertEquals("https://wa.me/15550000000?text=Quiero%20un%20Aj%C3%AD%20de%20Gallina%20en%20La%20Saz%C3%B3n",
            shadowOf(app).nextStartedActivity.dataString)

        // Tapping the selected restaurant again deselects it, so the dialog returns.
        compose.onNodeWithText("La Sazón").performClick()
        compose.onNodeWithText("COMPRAR POR WHATSAPP").performClick()
        compose.onNodeWithText("Debes seleccionar un restaurante.").assertExists()
    }

    @Test fun irOpensTheAddressOrElseMapsNavigation() = openRestaurants {
        // A restaurant with a uri opens it as it is. One with an empty uri gets a navigation URI
        // built from its coordinates, pinned to the maps app's package.
        compose.onAllNodesWithText("IR")[0].performClick()
        assertEquals("geo:-12.0459,-77.0305", shadowOf(app).nextStartedActivity.dataString)
        compose.onAllNodesWithText("IR")[1].performClick()
        val navigation = shadowOf(app).nextStartedActivity
        assertEquals("google.navigation:q=-12.0521,-77.0349", navigation.dataString)
        assertEquals("com.google.android.apps.maps", navigation.`package`)
    }

    @Test fun menuOpensMenuActivityOnlyForARestaurantWithAMenuImage() = openRestaurants {
        // waitForIdle lets the ViewModel's menu data reach the activity, which then starts
        // MenuActivity with the three extras it reads.
        compose.onAllNodesWithText("Menu")[0].performClick()
        compose.waitForIdle()
        val menu = shadowOf(app).nextStartedActivity
        assertEquals(MenuActivity::class.java.name, menu.component?.className)
        assertEquals("http://127.0.0.1/menus/r1.png", menu.getStringExtra("image_url"))
        assertEquals("r1", menu.getStringExtra("PLACE_ID"))
        assertEquals("La Sazón", menu.getStringExtra("PLACE_NAME"))

        // r2's null imagemenu makes getMenuImageUrl return early, so nothing is started.
        compose.onAllNodesWithText("Menu")[1].performClick()
        compose.waitForIdle()
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
