/*
 * Stand-in for the tracker's API core, a server that can't be had here: the endpoints that
 * ru.belvovia.app.ApiClient calls, in memory on the JDK's HttpServer. Users and the app version
 * are given at start; tokens, sessions, points, events and SOS alerts with their uploads are its own.
 * Tests start it in-process on a free port; main() runs it alone (see README).
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class ApiCoreStub(users: List<User>, private val app: JSONObject, port: Int = 0) {
    class User(val email: String, val password: String, val name: String, val role: String)
    class Session(val id: Long, val email: String, val body: JSONObject) {
        var active = true
        val points = JSONArray()
    }
    class Upload(val fields: Map<String, String>, val fileName: String?, val bytes: ByteArray)
    class Alert(val id: Long, val email: String, val body: JSONObject) {
        val uploads = mutableListOf<Upload>()
    }

    private val users = users.associateBy { it.email }
    private val access = HashMap<String, String>()
    private val refresh = HashMap<String, String>()
    private val events = HashMap<String, JSONArray>()
    val sessions = HashMap<Long, Session>()
    val alerts = HashMap<Long, Alert>()
    private var nextId = 1L
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/api/v1/") { ex ->
            val (code, body) = try { route(ex) } catch (e: Exception) { 400 to message("Неверный запрос: ${e.message}") }
            val bytes = body.toString().toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    /** Every access token issued so far stops working; refresh tokens stay. */
    @Synchronized fun expireAccessTokens() = access.clear()

    private fun message(text: String) = JSONObject().put("message", text)

    private fun issueTokens(email: String): JSONObject {
        val a = UUID.randomUUID().toString()
        val r = UUID.randomUUID().toString()
        access[a] = email
        refresh[r] = email
        return JSONObject().put("access_token", a).put("refresh_token", r)
    }

    private fun event(email: String, type: String, data: JSONObject) {
        events.getOrPut(email) { JSONArray() }.put(data.put("id", nextId++).put("type", type))
    }

    @Synchronized private fun route(ex: HttpExchange): Pair<Int, JSONObject> {
        val raw = ex.requestBody.readBytes()
        val json = { JSONObject(String(raw, Charsets.UTF_8)) }
        val post = ex.requestMethod == "POST"
        val seg = ex.requestURI.path.removePrefix("/api/v1/").trimEnd('/').split("/")
        when {
            post && seg == listOf("auth", "login") -> {
                val b = json()
                val u = users[b.optString("email")]
                if (u == null || u.password != b.optString("password")) return 401 to message("Неверный e-mail или пароль")
                return 200 to issueTokens(u.email).put("user", JSONObject().put("name", u.name).put("role", u.role))
            }
            post && seg == listOf("auth", "refresh") -> {
                val email = refresh.remove(json().optString("refresh_token")) ?: return 401 to message("Сессия истекла")
                return 200 to issueTokens(email)
            }
            !post && seg == listOf("app", "version") -> return 200 to JSONObject().put("app", app)
        }
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val email = access[token] ?: return 401 to message("Требуется вход")
        val id = seg.getOrNull(1)?.toLongOrNull()
        when {
            post && seg == listOf("auth", "logout") -> access.remove(token)
            post && seg == listOf("sessions") -> {
                val s = Session(nextId++, email, json())
                sessions[s.id] = s
                event(email, "session_started", JSONObject().put("session_id", s.id))
                return 200 to JSONObject().put("session", JSONObject(s.body.toString()).put("id", s.id))
            }
            post && seg.size == 3 && seg[0] == "sessions" -> {
                val s = sessions[id]?.takeIf { it.email == email } ?: return 404 to message("Сессия не найдена")
                when (seg[2]) {
                    "stop" -> if (s.active) {
                        s.active = false
                        event(email, "session_stopped", JSONObject().put("session_id", s.id))
                    }
                    "points" -> json().getJSONArray("points").let { p -> (0 until p.length()).forEach { s.points.put(p.get(it)) } }
                    else -> return 404 to message("Нет такого адреса")
                }
            }
            !post && seg == listOf("events") -> return 200 to JSONObject().put("events", events[email] ?: JSONArray())
            post && seg == listOf("sos") -> {
                val a = Alert(nextId++, email, json())
                alerts[a.id] = a
                event(email, "sos", JSONObject().put("alert_id", a.id))
                return 200 to JSONObject().put("alert_id", a.id)
            }
            post && seg.size == 3 && seg[0] == "sos" && seg[2] in setOf("media", "chunk") -> {
                val a = alerts[id]?.takeIf { it.email == email } ?: return 404 to message("Тревога не найдена")
                a.uploads += multipart(ex.requestHeaders.getFirst("Content-Type").orEmpty(), raw)
            }
            else -> return 404 to message("Нет такого адреса")
        }
        return 200 to JSONObject()
    }

    /** Reads form-data: text parts become fields, the part with a filename is the file. */
    private fun multipart(contentType: String, raw: ByteArray): Upload {
        val boundary = contentType.substringAfter("boundary=", "").ifEmpty { throw IllegalArgumentException("нет boundary") }
        val text = String(raw, Charsets.ISO_8859_1)
        val fields = HashMap<String, String>()
        var fileName: String? = null
        var bytes: ByteArray? = null
        for (part in text.split("--$boundary").drop(1)) {
            if (part.startsWith("--")) break
            val head = part.substringBefore("\r\n\r\n")
            require(head != part && part.endsWith("\r\n")) { "повреждённая часть" }
            val body = part.substringAfter("\r\n\r\n").removeSuffix("\r\n")
            val name = Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: throw IllegalArgumentException("часть без имени")
            val file = Regex("filename=\"([^\"]*)\"\r\n").find(head)
            if (file == null) fields[name] = String(body.toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8)
            else { fileName = file.groupValues[1]; bytes = body.toByteArray(Charsets.ISO_8859_1) }
        }
        return Upload(fields, fileName, bytes ?: throw IllegalArgumentException("нет файла"))
    }
}

/** Arguments: PORT, then user=EMAIL:PASSWORD:NAME:ROLE (any number) and app=CURRENT:MIN:MESSAGE:DOWNLOAD_URL. */
fun main(args: Array<String>) {
    val users = args.filter { it.startsWith("user=") }.map {
        val (email, password, name, role) = it.removePrefix("user=").split(":", limit = 4)
        ApiCoreStub.User(email, password, name, role)
    }
    val app = args.firstOrNull { it.startsWith("app=") }?.removePrefix("app=")?.split(":", limit = 4)
    val version = JSONObject()
    if (app != null) version.put("current_version", app[0].toInt()).put("min_version", app[1].toInt())
        .put("message", app[2]).put("download_url", app[3])
    val stub = ApiCoreStub(users, version, args[0].toInt())
    println("API core stand-in at ${stub.url} with ${users.size} user(s)")
}
