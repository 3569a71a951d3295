/*
 * Shares one MockWebServer per JVM among all tests. Each test installs its answers with serve, and
 * the requested paths are collected for assertions.
 */
package com.ixlalio.sihaymenu2

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

/** One local server per JVM: RetrofitClient reads its address once, from sihaymenu.baseUrl. */
object TestBackend {
    private val server = MockWebServer().apply {
        start()
        // Set when the object is first touched, so a test must touch TestBackend before
        // RetrofitClient is first used.
        System.setProperty("sihaymenu.baseUrl", url("/").toString())
    }

    /** Paths requested since the last [serve]. */
    val paths = CopyOnWriteArrayList<String>()

    fun url(path: String) = server.url(path).toString()

    fun serve(answer: (RecordedRequest) -> MockResponse) {
        paths.clear()
        server.dispatcher = object : Dispatcher() {
            // Dispatch runs on the server's threads, hence the thread-safe list; the path is added
            // after the answer is built.
            override fun dispatch(request: RecordedRequest) = answer(request).also { paths += request.path!! }
        }
    }

    /** Runs the main looper with real time passing until [path] has been requested (at most 10 s). */
    fun awaitPath(path: String): Boolean {
        val deadline = System.currentTimeMillis() + 10_000
        while (path !in paths && System.currentTimeMillis() < deadline) {
            // Idling advances the main looper so posted work runs; the sleep gives network threads
            // real time.
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
            Thread.sleep(20)
        }
        return path in paths
    }

    fun json(body: String) = MockResponse().setHeader("Content-Type", "application/json").setBody(body)
}
