/*
 * Checks MenuActivity end to end. It must show the name passed in and fetch the image from the URL
 * passed in. It must also record itself as the current screen with its data, and remove that
 * record when finished.
 */
package com.ixlalio.sihaymenu2

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MenuActivityTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun showsTheRestaurantAndItsMenuImageAndRecordsItselfUntilFinished() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // A real PNG is served so the image request succeeds; the path is relative to the working
        // directory.
        val png = File("stubs/menus/r1.png").readBytes()
        TestBackend.serve { MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(png)) }
        val imageUrl = TestBackend.url("/menus/r1.png")
        val intent = Intent(app, MenuActivity::class.java)
            .putExtra("image_url", imageUrl).putExtra("PLACE_ID", "r1").putExtra("PLACE_NAME", "La Sazón")
        val state = AppStateManager(app)

        ActivityScenario.launch<MenuActivity>(intent).use { scenario ->
            compose.onNodeWithText("La Sazón").assertExists()
            // The image download runs off the main thread, so awaitPath keeps the looper turning
            // until the request arrives.
            assertTrue(TestBackend.awaitPath("/menus/r1.png"))
            assertEquals(AppStateManager.ACTIVITY_MENU, state.getCurrentActivity())
            assertEquals(mapOf("restaurantId" to "r1", "restaurantName" to "La Sazón", "imageUrl" to imageUrl), state.getMenuData())
            // finish() makes isFinishing true, so onDestroy clears the saved screen.
            scenario.onActivity { it.finish() }
        }
        assertNull(state.getCurrentActivity())
    }
}
