/*
 * Persists login tokens, user name and role, the active session id and server addresses in a
 * private SharedPreferences file, and each property reads or writes its own key on every access.
 * Setters use apply(), so disk writes are asynchronous. baseUrls merges baseUrl with the altUrls
 * text into an ordered list without duplicates.
 */
package ru.belvovia.app

import android.content.Context
import android.content.SharedPreferences

class Prefs(context: Context) {
    private val sp: SharedPreferences = context.getSharedPreferences("belvovia", Context.MODE_PRIVATE)

    var token: String?
        get() = sp.getString("token", null)
        set(v) { sp.edit().putString("token", v).apply() }

    var refreshToken: String?
        get() = sp.getString("refresh_token", null)
        set(v) { sp.edit().putString("refresh_token", v).apply() }

    var userName: String?
        get() = sp.getString("user_name", null)
        set(v) { sp.edit().putString("user_name", v).apply() }

    var userRole: String?
        get() = sp.getString("user_role", null)
        set(v) { sp.edit().putString("user_role", v).apply() }

    var activeSessionId: Long
        get() = sp.getLong("session_id", -1L)
        set(v) { sp.edit().putLong("session_id", v).apply() }

    /**
     * The stored default of -1 means no session is set, and any id above zero counts as active.
     */
    val active: Boolean get() = activeSessionId > 0

    // Дефолтный URL, если адрес не задан или указывает на belvovia.local
    var baseUrl: String
        get() {
            val v = sp.getString("base_url", null)
            return if (v.isNullOrBlank() || v.contains("belvovia.local")) "https://tracker.example" else v
        }
        set(v) { sp.edit().putString("base_url", v).apply() }

    /** Первичный URL + альтернативы (через запятую/перенос), без дубликатов. */
    val baseUrls: List<String>
        get() {
            val primary = baseUrl.trimEnd('/')
            val alt = sp.getString("", "")?.trim().orEmpty()
            val list = mutableListOf(primary)
            if (alt.isNotEmpty()) {
                // Pieces are split on newlines or commas, and the primary address always stays
                // first.
                alt.split("\n", ",")
                    .map { it.trim().trimEnd('/') }
                    .filter { it.isNotEmpty() }
                    .forEach { if (it != primary && !list.contains(it)) list.add(it) }
            }
            return list
        }

    // Альтернативные адреса, через запятую или перенос строки
    var altUrls: String
        get() = sp.getString("", "") ?: ""
        set(v) { sp.edit().putString("", v).apply() }

    /**
     * Removes every key, so the tokens disappear and baseUrl falls back to its default.
     */
    fun clear() { sp.edit().clear().apply() }
}
