package ru.belvovia.app

import android.os.Looper
import java.net.ServerSocket
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import stubs.ApiCoreStub

/** A base URL on which nothing listens. */
fun deadUrl() = ServerSocket(0).use { "http://127.0.0.1:${it.localPort}" }

/** The API core stand-in with one user and an app version, on a free port. */
fun startStub() = ApiCoreStub(
    listOf(ApiCoreStub.User("anna@example.com", "secret", "Анна", "driver")),
    JSONObject().put("current_version", 7).put("min_version", 5).put("download_url", "http://dl/app.apk").put("message", "Обновите"),
)

/** Runs the main looper until the condition holds: the app's requests finish on other threads. */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}
