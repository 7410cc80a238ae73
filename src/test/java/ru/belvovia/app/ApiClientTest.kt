/*
 * Exercises ApiClient over real HTTP against an in-process ApiCoreStub, wired to Prefs from the
 * Robolectric application the way MainActivity wires it. Each test instance starts its own stub on
 * a free port in a field initializer; @Before points prefs.baseUrl at it and @After stops it.
 * logIn() stores the tokens in Prefs, where the client's token lambdas read them, and a few tests
 * build their own clients with fixed tokens or base URLs.
 */
package ru.belvovia.app

import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    private val stub = startStub()
    private val prefs = Prefs(RuntimeEnvironment.getApplication())
    /**
     * Lazy so that prefs.baseUrls is read after pointAtStub has set the stub's URL, not at
     * construction.
     */
    private val api by lazy {
        ApiClient(prefs.baseUrls, { prefs.token }, { prefs.refreshToken }, { a, r -> prefs.token = a; prefs.refreshToken = r })
    }

    @Before fun pointAtStub() { prefs.baseUrl = stub.url }

    @After fun stopStub() = stub.stop()

    private fun logIn() = runBlocking {
        val r = api.login("anna@example.com", "secret")
        prefs.token = r.accessToken
        prefs.refreshToken = r.refreshToken
    }

    @Test fun loginGivesTokensAndUserAndWrongPasswordTheServerMessage() = runBlocking {
        val r = api.login("anna@example.com", "secret")
        assertEquals("Анна", r.user.getString("name"))
        assertEquals("driver", r.user.getString("role"))
        assertNotEquals(r.accessToken, r.refreshToken)
        // assertThrows takes a plain lambda, so the suspend call runs inside its own runBlocking.
        val e = assertThrows(ApiClient.ApiException::class.java) { runBlocking { api.login("anna@example.com", "nope") } }
        assertEquals(401, e.code)
        assertEquals("Неверный e-mail или пароль", e.message)
    }

    @Test fun sessionStartsAndStopsAndShowsInEvents() = runBlocking {
        logIn()
        val id = api.startSession("Озеро", null)
        assertEquals("Озеро", stub.sessions.getValue(id).body.getString("destination"))
        api.stopSession(id)
        assertEquals(listOf("session_started", "session_stopped"), api.fetchEvents().map { it.getString("type") })
        assertEquals(404, assertThrows(ApiClient.ApiException::class.java) { runBlocking { api.stopSession(id + 100) } }.code)
    }

    @Test fun pointsAreSentAndAnEmptyArrayIsNot() = runBlocking {
        logIn()
        val id = api.startSession(null, null)
        api.sendPoints(id, JSONArray().put(JSONObject().put("lat", 55.7)).put(JSONObject().put("lat", 55.8)))
        assertEquals(2, stub.sessions.getValue(id).points.length())
        api.sendPoints(9999, JSONArray()) // an unknown session would answer 404 if anything were sent
    }

    @Test fun appVersionNeedsNoTokenAndIsNullWithoutServer() = runBlocking {
        assertEquals(ApiClient.AppVersion(7, 5, "http://dl/app.apk", "Обновите"), api.fetchAppVersion())
        // deadUrl() names a port that was just freed, so the connection fails; fetchAppVersion is
        // expected to give null then, not throw.
        assertNull(ApiClient(listOf(deadUrl()), { null }, { null }, { _, _ -> }).fetchAppVersion())
    }

    @Test fun logoutEndsTheToken() = runBlocking {
        val token = api.login("anna@example.com", "secret").accessToken
        // Fixed token and no refresh token, so after logout this client cannot renew and its
        // second start must fail with 401.
        val client = ApiClient(listOf(stub.url), { token }, { null }, { _, _ -> })
        client.startSession(null, null)
        client.logout()
        assertEquals(401, assertThrows(ApiClient.ApiException::class.java) { runBlocking { client.startSession(null, null) } }.code)
    }

    @Test fun sosUploadsMediaAndChunkToItsAlert() = runBlocking {
        logIn()
        val api = ApiClient(listOf("${stub.url}/"), { prefs.token }, { null }, { _, _ -> }) // uploads take the base as given
        val id = api.triggerSos(55.75, 37.62, "Помогите")
        val audio = File.createTempFile("sos", ".m4a").apply { writeBytes(byteArrayOf(0, 13, 10, 45, 45, -1)) }
        api.uploadSosMedia(id, audio.path)
        api.uploadSosChunk(id, audio.path, "audio", 3, "2026-12-16T10:00:00Z")
        val (media, chunk) = stub.alerts.getValue(id).uploads
        assertEquals("Помогите", stub.alerts.getValue(id).body.getString("note"))
        assertEquals(audio.name, media.fileName)
        assertArrayEquals(audio.readBytes(), media.bytes)
        // seq is passed as the number 3 but arrives as the text field "3", since form-data fields
        // are strings.
        assertEquals(mapOf("kind" to "audio", "seq" to "3", "captured_at" to "2026-12-16T10:00:00Z"), chunk.fields)
        // The expected name comes from seq 3 and the temp file's .m4a extension, not from the temp
        // file's own name.
        assertEquals("sos_3.m4a", chunk.fileName)
        assertArrayEquals(audio.readBytes(), chunk.bytes)
    }

    @Test fun expiredAccessTokenIsRefreshedOnceAndTheCallRepeated() = runBlocking {
        logIn()
        val (oldAccess, oldRefresh) = prefs.token to prefs.refreshToken
        // Clearing access tokens makes the next request answer 401; ApiClient must then refresh,
        // repeat the call and hand both new tokens to the callback that saves them in Prefs.
        stub.expireAccessTokens()
        api.startSession(null, null)
        assertNotEquals(oldAccess, prefs.token)
        assertNotEquals(oldRefresh, prefs.refreshToken)
        stub.expireAccessTokens()
        // With an unknown refresh token the refresh itself is refused, so the call ends with 401.
        prefs.refreshToken = "unknown"
        assertEquals(401, assertThrows(ApiClient.ApiException::class.java) { runBlocking { api.startSession(null, null) } }.code)
    }

    @Test fun deadFirstBaseUrlIsSkippedForTheNext() = runBlocking {
        // The dead URL comes first in baseUrls and the stub second, so login succeeds only if the
        // client moves on after a connection failure.
        prefs.baseUrl = deadUrl()
        prefs.altUrls = stub.url
        assertEquals("Анна", api.login("anna@example.com", "secret").user.getString("name"))
    }

    @Test fun prefsFallBackFromBelvoviaLocalAndMergeAlternativesWithoutDuplicates() {
        prefs.baseUrl = "http://belvovia.local:8080"
        assertEquals("https://tracker.example", prefs.baseUrl)
        prefs.baseUrl = "http://h/"
        // Expected: trailing slashes dropped, commas and newlines split, blanks and entries
        // already present removed, base URL first.
        prefs.altUrls = "http://h, http://b/\nhttp://b,\nhttp://c"
        assertEquals(listOf("http://h", "http://b", "http://c"), prefs.baseUrls)
    }
}
