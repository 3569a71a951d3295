/*
 * Tests MainActivity's dish list and its restore of the last open screen under Robolectric.
 * started() drains every intent the activity starts from the application's queue, including
 * Robolectric's record of permission requests. This lets a test assert exactly what one launch
 * produced.
 */
package com.ixlalio.sihaymenu2

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Pops queued intents until the queue returns null, emptying it for the next launch.
     */
    private fun started(): List<Intent> = generateSequence { shadowOf(app).nextStartedActivity }.toList()

    /** Starts the app, taps the last dish card and returns every intent started on the way. */
    private fun tapLastDish(): List<Intent> = ActivityScenario.launch(MainActivity::class.java).use {
        compose.onNodeWithText("Sihaymenu").assertExists()
        // The list is lazy, so it is scrolled first to get the last card composed; the last
        // clickable child of the scrollable node is then that card.
        compose.onNode(hasScrollAction()).performScrollToIndex(DataSource.dishes.lastIndex)
        compose.onAllNodes(hasClickAction() and hasParent(hasScrollAction())).onLast().performClick()
        started()
    }

    @Test fun lastDishCardOpensDetailWithTheLastKnownLocation() {
        // Permission granted and a GPS fix simulated, so the card should carry that fix rather
        // than any fallback.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locationManager = app.getSystemService(LocationManager::class.java)
        shadowOf(locationManager).simulateLocation(android.location.Location(LocationManager.GPS_PROVIDER).apply {
            latitude = -12.1211; longitude = -77.0302
        })
        // single() also proves no permission request was made.
        val started = tapLastDish().single()
        assertEquals(DetailActivity::class.java.name, started.component?.className)
        // The last card's dish id is expected to be 17.
        assertEquals(17, started.getIntExtra("dish_id", -1))
        assertEquals(-12.1211, started.getDoubleExtra("user_lat", 0.0), 1e-9)
        assertEquals(-77.0302, started.getDoubleExtra("user_lon", 0.0), 1e-9)
    }

    @Test fun withoutLocationTheCardSendsTheFallbackAndThePermissionIsAsked() {
        // Without the permission, the request shows up as an intent with
        // ACTION_REQUEST_PERMISSIONS and is split off from the dish intent.
        val (permissionRequests, dishes) = tapLastDish().partition { it.action == PackageManager.ACTION_REQUEST_PERMISSIONS }
        assertEquals(1, permissionRequests.size)
        val started = dishes.single()
        assertEquals(17, started.getIntExtra("dish_id", -1))
        // With no location, the expected fallback coordinates are sent.
        assertEquals(-12.0431, started.getDoubleExtra("user_lat", 0.0), 1e-9)
        assertEquals(-77.0282, started.getDoubleExtra("user_lon", 0.0), 1e-9)
    }

    @Test fun freshStartReopensTheSavedScreenWithItsData() {
        // Granting the permission keeps a permission request out of the queue, so singleOrNull
        // sees only the restore intent.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val state = AppStateManager(app)
        fun reopened(): Intent? = ActivityScenario.launch(MainActivity::class.java).use { started().singleOrNull() }

        // With no saved state, MainActivity stays and starts nothing.
        assertNull(reopened())

        state.saveDetailState(3, -12.05, -77.03)
        reopened()!!.let {
            assertEquals(DetailActivity::class.java.name, it.component?.className)
            assertEquals(3, it.getIntExtra("dish_id", -1))
            // The tolerance is 1e-5 because the coordinates go through Float storage, which shifts
            // -12.05 by about 2e-7.
            assertEquals(-12.05, it.getDoubleExtra("user_lat", 0.0), 1e-5)
            assertEquals(-77.03, it.getDoubleExtra("user_lon", 0.0), 1e-5)
        }

        // Saved after the detail state, the menu state wins: the screen saved last is the one
        // reopened.
        state.saveMenuState("r1", "La Sazón", "http://127.0.0.1/menus/r1.png")
        reopened()!!.let {
            assertEquals(MenuActivity::class.java.name, it.component?.className)
            assertEquals("http://127.0.0.1/menus/r1.png", it.getStringExtra("image_url"))
            assertEquals("r1", it.getStringExtra("PLACE_ID"))
            assertEquals("La Sazón", it.getStringExtra("PLACE_NAME"))
        }

        // Likewise the tracking state replaces the menu state, with all six extras restored.
        state.saveUbicacionState("1001", "mt-7", "Juan", "Jr. Ucayali 100", -12.046, -77.03)
        reopened()!!.let {
            assertEquals(UbicacionMototaxistaActivity::class.java.name, it.component?.className)
            assertEquals("1001", it.getStringExtra("ORDER_ID"))
            assertEquals("mt-7", it.getStringExtra("MOTOTAXI_ID"))
            assertEquals("Juan", it.getStringExtra("MOTOTAXI_NAME"))
            assertEquals("Jr. Ucayali 100", it.getStringExtra("DELIVERY_ADDRESS"))
            assertEquals(-12.046, it.getDoubleExtra("DELIVERY_LAT", 0.0), 1e-5)
            assertEquals(-77.03, it.getDoubleExtra("DELIVERY_LNG", 0.0), 1e-5)
        }
    }
}
