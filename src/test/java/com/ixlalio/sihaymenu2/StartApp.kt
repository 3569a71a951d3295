/*
 * Unlike the other tests it talks to a separate backend process instead of TestBackend. The
 * backend is stopped in finally, whatever the launch or the capture does.
 */
package com.ixlalio.sihaymenu2

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.net.ServerSocket

/**
 * Starts the app as its host would, under Robolectric (README: "Start the app"); its name keeps it out of the
 * normal test run. It runs stubs/backend.py on a free local port, points RetrofitClient at it, launches the
 * activity the manifest names as launcher, prints the texts on screen and saves target/screenshots/main.png
 * (the backend's log goes to target/backend.log).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        // Port 0 lets the OS pick a free port; the socket is closed right away so the backend can
        // bind it.
        val port = ServerSocket(0).use { it.localPort }
        val backend = ProcessBuilder("python3", "stubs/backend.py", "$port")
            .redirectErrorStream(true).redirectOutput(File("target/backend.log")).start()
        // Must be set before RetrofitClient first reads it, since it reads the address only once.
        System.setProperty("sihaymenu.baseUrl", "http://127.0.0.1:$port/")
        try {
            val app = ApplicationProvider.getApplicationContext<Application>()
            val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
            // Found through the manifest rather than named; the !! fails the run if no launcher
            // activity is declared.
            val target = app.packageManager.resolveActivity(launcher, 0)!!.activityInfo
            ActivityScenario.launch<MainActivity>(launcher.setClassName(target.packageName, target.name)).use { scenario ->
                compose.waitForIdle()
                // Each node's Text holds a list of annotated strings, flattened here to plain
                // text.
                val texts = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
                    .flatMap { it.config[SemanticsProperties.Text] }.map { it.text }
                println("${target.name} on screen: $texts")
                scenario.onActivity { activity ->
                    val root = activity.window.decorView
                    // NATIVE graphics mode is what lets draw produce real pixels here.
                    val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                    root.draw(Canvas(bitmap))
                    val out = File("target/screenshots/main.png").apply { parentFile?.mkdirs() }
                    out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    println("screenshot: ${out.absolutePath}")
                }
            }
        } finally {
            backend.destroy()
        }
    }
}
