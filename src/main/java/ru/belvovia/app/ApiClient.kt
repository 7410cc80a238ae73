/*
 * Wraps the tracking server's JSON API over HttpURLConnection, covering login, movement sessions
 * and their points, events, app version, logout, SOS alerts and multipart audio uploads. JSON
 * calls go through rawRequest, which tries the base URLs starting from the last one that answered
 * and stores that index in preferredBase. authedRequest adds the bearer token and, on a 401,
 * refreshes it once and repeats the call. Tokens are kept outside the class: it reads them through
 * getAccessToken and getRefreshToken and passes new ones to onTokensRefreshed. Multipart uploads
 * skip both mirror rotation and refresh, and public methods run on Dispatchers.IO because the
 * connection calls block.
 */
package ru.belvovia.app

import java.io.BufferedOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Клиент ядра API на HttpURLConnection.
 * Авто-обновление access-токена по refresh при 401.
 */
class ApiClient(
    private val baseUrls: List<String>,
    private val getAccessToken: () -> String?,
    private val getRefreshToken: () -> String?,
    private val onTokensRefreshed: (access: String, refresh: String) -> Unit,
) {
    /**
     * code holds the HTTP status; 0 is used only when rawRequest had no host to try.
     */
    class ApiException(val code: Int, message: String) : Exception(message)

    data class LoginResult(val accessToken: String, val refreshToken: String, val user: JSONObject)

    /**
     * Index into baseUrls of the last host that returned any HTTP response. It is volatile so
     * concurrent calls on other IO threads see the update.
     */
    @Volatile private var preferredBase = 0

    /** Адрес ядра по умолчанию. */
    companion object {
        const val DEFAULT_BASE = "https://api.tracker.example"
    }

    suspend fun login(email: String, password: String): LoginResult = withContext(Dispatchers.IO) {
        val body = JSONObject().put("email", email).put("password", password)
        // Login goes through rawRequest without a token, so a 401 here is never turned into a
        // refresh attempt.
        val (code, resp) = rawRequest("/api/v1/auth/login", "POST", null, body.toString())
        if (code != 200 || !resp.has("access_token")) {
            // Only exactly 200 with access_token counts as success; a missing refresh_token still
            // fails later in getString with a JSONException.
            throw ApiException(code, resp.optString("message", "Ошибка входа"))
        }
        LoginResult(
            resp.getString("access_token"),
            resp.getString("refresh_token"),
            resp.optJSONObject("user") ?: JSONObject(),
        )
    }

    suspend fun startSession(destination: String?, expectedReturn: String?): Long =
        withContext(Dispatchers.IO) {
            val body = JSONObject()
            // Null or blank optional fields are left out of the body rather than sent empty.
            if (!destination.isNullOrBlank()) body.put("destination", destination)
            if (!expectedReturn.isNullOrBlank()) body.put("expected_return_at", expectedReturn)
            val (code, resp) = authedRequest("/api/v1/sessions", "POST", body.toString())
            // Any 2xx is accepted, but the body must contain a session object whose id is
            // returned.
            if (code !in 200..299 || !resp.has("session")) {
                throw ApiException(code, resp.optString("message", "Не удалось начать сессию"))
            }
            resp.getJSONObject("session").getLong("id")
        }

    suspend fun stopSession(sessionId: Long) = withContext(Dispatchers.IO) {
        val (code, resp) = authedRequest("/api/v1/sessions/$sessionId/stop", "POST", null)
        if (code !in 200..299) throw ApiException(code, resp.optString("message", "Не удалось остановить сессию"))
    }

    /** Отправка точек сессии; пустой массив не отправляется. */
    suspend fun sendPoints(sessionId: Long, points: JSONArray) = withContext(Dispatchers.IO) {
        // An empty array returns at once without a request or an exception.
        if (points.length() == 0) return@withContext
        val body = JSONObject().put("points", points)
        val (code, resp) = authedRequest("/api/v1/sessions/$sessionId/points", "POST", body.toString())
        if (code !in 200..299) throw ApiException(code, resp.optString("message", "Ошибка отправки точек"))
    }

    /** Список событий; при ответе не 200 — пустой список. */
    suspend fun fetchEvents(): List<JSONObject> = withContext(Dispatchers.IO) {
        // Network failures from rawRequest still propagate here; only a non-200 status yields the
        // empty list.
        val (code, resp) = authedRequest("/api/v1/events", "GET", null)
        if (code == 200) {
            // A 200 body without an events array throws a JSONException.
            val arr = resp.getJSONArray("events")
            (0 until arr.length()).map { arr.getJSONObject(it) }
        } else emptyList()
    }

    /** Сведения о версии приложения (без авторизации); при ошибке — null. */
    suspend fun fetchAppVersion(): AppVersion? = withContext(Dispatchers.IO) {
        // Every exception, including a network failure on all mirrors or malformed JSON, becomes
        // null.
        try {
            val (code, resp) = rawRequest("/api/v1/app/version", "GET", null, null)
            if (code == 200) {
                val a = resp.getJSONObject("app")
                // Missing fields fall back to 0, an empty URL or the default message instead of
                // failing.
                AppVersion(
                    a.optInt("current_version", 0),
                    a.optInt("min_version", 0),
                    a.optString("download_url", ""),
                    a.optString("message", "Доступна новая версия приложения"),
                )
            } else null
        } catch (e: Exception) { null }
    }

    data class AppVersion(val currentVersion: Int, val minVersion: Int, val downloadUrl: String, val message: String)

    /** Выход на сервере. Ошибки игнорируются. */
    suspend fun logout(): Unit = withContext(Dispatchers.IO) {
        /**
         * The status code is not checked and the result pair is discarded.
         */
        try { authedRequest("/api/v1/auth/logout", "POST", null) } catch (e: Throwable) { }
    }

    /** Экстренная тревога (SOS); возвращает alert_id. */
    suspend fun triggerSos(lat: Double, lng: Double, note: String?): Long = withContext(Dispatchers.IO) {
        val body = JSONObject().put("lat", lat).put("lng", lng)
        if (!note.isNullOrBlank()) body.put("note", note)
        val (code, resp) = authedRequest("/api/v1/sos", "POST", body.toString())
        // Same rule as startSession: any 2xx, plus a required alert_id.
        if (code !in 200..299 || !resp.has("alert_id")) {
            throw ApiException(code, resp.optString("message", "Ошибка отправки SOS"))
        }
        resp.getLong("alert_id")
    }

    /** Загрузка аудиофайла SOS: multipart/form-data, один файл. */
    suspend fun uploadSosMedia(alertId: Long, filePath: String) = withContext(Dispatchers.IO) {
        // The file part keeps the file's own name and is labelled audio/mp4.
        multipartUpload("/api/v1/sos/$alertId/media", filePath, "audio/mp4")
    }

    /**
     * Загрузка фрагмента SOS-записи: поля kind, seq, captured_at и файл.
     */
    suspend fun uploadSosChunk(alertId: Long, filePath: String, kind: String, seq: Int, capturedAt: String) =
        withContext(Dispatchers.IO) {
            // The boundary must not appear inside the file bytes; it is derived from the current
            // time.
            val boundary = "----belvovia" + System.currentTimeMillis()
            // Always posts to the first base URL, with no mirror fallback and no retry after a
            // 401.
            val url = URL(baseUrls[0].trimEnd('/') + "/api/v1/sos/$alertId/chunk")
            val conn = url.openConnection() as HttpURLConnection
            try {
                conn.apply {
                    requestMethod = "POST"
                    connectTimeout = 20000; readTimeout = 60000
                    setRequestProperty("Authorization", "Bearer ${getAccessToken()}")
                    setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
                    doOutput = true
                }
                val file = File(filePath)
                conn.outputStream.use { raw ->
                    val out = BufferedOutputStream(raw)
                    // Helper that writes each header string as bytes into the buffered stream.
                    val w = { s: String -> out.write(s.toByteArray()) }
                    w("--$boundary\r\nContent-Disposition: form-data; name=\"kind\"\r\n\r\n$kind\r\n")
                    w("--$boundary\r\nContent-Disposition: form-data; name=\"seq\"\r\n\r\n$seq\r\n")
                    w("--$boundary\r\nContent-Disposition: form-data; name=\"captured_at\"\r\n\r\n$capturedAt\r\n")
                    // The uploaded name comes from seq, not from the file, so seq 3 is sent as
                    // sos_3.m4a.
                    w("--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"sos_$seq.m4a\"\r\n")
                    w("Content-Type: audio/mp4\r\n\r\n")
                    file.inputStream().use { it.copyTo(out) }
                    // The leading CRLF ends the file part, and the trailing two dashes close the
                    // whole multipart body.
                    w("\r\n--$boundary--\r\n")
                    out.flush()
                }
                // responseCode is read only after use has closed the body stream; an error body is
                // not read.
                if (conn.responseCode !in 200..299) throw ApiException(conn.responseCode, "Ошибка загрузки чанка")
            } finally {
                // Runs on success and on failure, so the connection is released either way.
                conn.disconnect()
            }
        }

    /**
     * Sends a single multipart part named file, built the same way as uploadSosChunk but without
     * extra fields.
     */
    private suspend fun multipartUpload(path: String, filePath: String, mime: String) {
        val boundary = "----belvovia" + System.currentTimeMillis()
        val url = URL(baseUrls[0].trimEnd('/') + path)
        val conn = url.openConnection() as HttpURLConnection
        try {
            conn.apply {
                requestMethod = "POST"
                connectTimeout = 20000; readTimeout = 60000
                setRequestProperty("Authorization", "Bearer ${getAccessToken()}")
                setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
                doOutput = true
            }
            val file = File(filePath)
            conn.outputStream.use { raw ->
                val out = BufferedOutputStream(raw)
                out.write("--$boundary\r\n".toByteArray())
                out.write("Content-Disposition: form-data; name=\"file\"; filename=\"${file.name}\"\r\n".toByteArray())
                out.write("Content-Type: $mime\r\n\r\n".toByteArray())
                file.inputStream().use { it.copyTo(out) }
                out.write("\r\n--$boundary--\r\n".toByteArray())
                out.flush()
            }
            if (conn.responseCode !in 200..299) throw ApiException(conn.responseCode, "Ошибка загрузки медиа")
        } finally {
            conn.disconnect()
        }
    }

    // ── HTTP ─────────────────────────────────────────────────────────────

    private suspend fun authedRequest(path: String, method: String, body: String?): Pair<Int, JSONObject> {
        // A null token is sent as no Authorization header, and at most one retry is made.
        var token = getAccessToken()
        var result = rawRequest(path, method, token, body)
        if (result.first == 401) {
            // With no refresh token, the original 401 result is returned unchanged.
            val refresh = getRefreshToken() ?: return result
            if (refreshAccess(refresh)) {
                // Relies on onTokensRefreshed having stored the new token where getAccessToken
                // reads it.
                token = getAccessToken() ?: return result
                result = rawRequest(path, method, token, body)
            }
        }
        return result
    }

    /**
     * Uses rawRequest rather than authedRequest, so a 401 from the refresh endpoint cannot
     * recurse; any exception yields false.
     */
    private suspend fun refreshAccess(refreshToken: String): Boolean = try {
        val (code, resp) = rawRequest("/api/v1/auth/refresh", "POST", null,
            JSONObject().put("refresh_token", refreshToken).toString())
        if (code == 200 && resp.has("access_token")) {
            // If the server omits refresh_token, the old one is passed back and kept.
            onTokensRefreshed(resp.getString("access_token"), resp.optString("refresh_token", refreshToken))
            true
        } else false
    } catch (e: Exception) { false }

    /** Сначала последнее рабочее зеркало, потом остальные по порядку. */
    private fun rawRequest(path: String, method: String, token: String?, body: String?): Pair<Int, JSONObject> {
        var lastNetErr: Exception? = null
        // Rotates the indices, so with three URLs and preferredBase 2 the order is 2, 0, 1.
        val order = (0 until baseUrls.size).map { (preferredBase + it) % baseUrls.size }
        for (idx in order) {
            try {
                // Any HTTP response, even a 500 or 401, counts as reaching the host. Only
                // exceptions, such as a timeout or a non-JSON body, move on to the next mirror.
                val result = rawRequestHost(idx, path, method, token, body)
                preferredBase = idx
                return result
            } catch (e: Exception) {
                lastNetErr = e
            }
        }
        // Rethrows the last host's error; the ApiException with code 0 is reached only when
        // baseUrls is empty.
        throw lastNetErr ?: ApiException(0, "Сеть недоступна")
    }

    private fun rawRequestHost(hostIdx: Int, path: String, method: String, token: String?, body: String?): Pair<Int, JSONObject> {
        val base = baseUrls[hostIdx].trimEnd('/')
        val conn = URL(base + path).openConnection() as HttpURLConnection
        try {
            conn.apply {
                requestMethod = method
                connectTimeout = 10_000
                readTimeout = 10_000
                setRequestProperty("Accept", "application/json")
                if (token != null) setRequestProperty("Authorization", "Bearer $token")
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    // The body is written inside apply, before responseCode is requested, so it
                    // goes out with the request.
                    outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                }
            }
            val code = conn.responseCode
            // Non-2xx responses are read from the error stream, which may be null; that case
            // becomes an empty string.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            // A blank body becomes an empty object so callers' optString defaults apply; a JSON
            // array or plain text throws here.
            return code to (if (text.isBlank()) JSONObject() else JSONObject(text))
        } finally {
            conn.disconnect()
        }
    }
}
