/*
 * Switches one content area between the tracker panel and a WebView through the bottom navigation.
 * Each tracker action runs through call(), which launches it on the main-thread scope and lets it
 * write its results into Prefs. call() then turns any failure into a toast and redraws the tracker
 * panel from Prefs. Prefs is the shared state: a stored token picks the login or trip sub-panel,
 * and the active flag and activeSessionId pick the trip button.
 */
package ru.belvovia.app

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.webkit.WebViewClient
import android.widget.Toast
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import ru.belvovia.app.databinding.ActivityMainBinding
import ru.belvovia.app.databinding.PanelTrackerBinding
import ru.belvovia.app.databinding.PanelWebBinding

/**
 * Нижняя навигация: панель трекера (вход, поездка, выход) и веб-разделы под prefs.baseUrl.
 * Запросы ApiClient идут вне главного потока, виды меняются в нём.
 */
class MainActivity : Activity() {
    private val scope = MainScope()
    private lateinit var prefs: Prefs
    private lateinit var api: ApiClient
    private lateinit var binding: ActivityMainBinding
    private lateinit var tracker: PanelTrackerBinding
    /**
     * Inflated on the first web tab only, after binding exists, and reused by every web tab
     * afterwards; show() attaches it itself, hence attachToRoot false.
     */
    private val web by lazy {
        PanelWebBinding.inflate(layoutInflater, binding.contentContainer, false).apply {
            webview.settings.javaScriptEnabled = true
            webview.webViewClient = WebViewClient()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = Prefs(this)
        // The lambdas read Prefs on every request, and the last one saves a refreshed token pair,
        // so tokens renewed inside ApiClient are kept in Prefs.
        api = ApiClient(prefs.baseUrls, { prefs.token }, { prefs.refreshToken }, { a, r ->
            prefs.token = a
            prefs.refreshToken = r
        })
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Inflated once and kept: show() only detaches and reattaches its root, so typed text
        // survives switching tabs.
        tracker = PanelTrackerBinding.inflate(layoutInflater, binding.contentContainer, false)
        tracker.btnLogin.setOnClickListener { login() }
        tracker.btnToggle.setOnClickListener { toggleSession() }
        // prefs.clear() runs only when logout returns normally; if it throws, the tokens stay and
        // the toast shows the error.
        tracker.btnLogout.setOnClickListener { call { api.logout(); prefs.clear() } }
        tracker.btnExitApp.setOnClickListener { finishAffinity() }
        binding.bottomNav.setOnNavigationItemSelectedListener { show(it.itemId); true }
        show(R.id.nav_tracker)
        render()
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private fun show(itemId: Int) {
        val page = when (itemId) {
            R.id.nav_messenger -> "/messenger"
            R.id.nav_panel -> "/panel"
            R.id.nav_site -> ""
            else -> null
        }
        // Clearing first is required, since a view that still has a parent cannot be added again.
        binding.contentContainer.removeAllViews()
        if (page == null) {
            binding.contentContainer.addView(tracker.root)
        } else {
            binding.contentContainer.addView(web.root)
            web.webview.loadUrl(prefs.baseUrl.trimEnd('/') + page)
        }
    }

    private fun render() {
        val loggedIn = prefs.token != null
        tracker.loginPanel.visibility = if (loggedIn) View.GONE else View.VISIBLE
        tracker.mainPanel.visibility = if (loggedIn) View.VISIBLE else View.GONE
        val active = prefs.active
        tracker.tvStatus.text = "Вы вошли как ${prefs.userName} (${prefs.userRole})\n" +
            if (active) "Поездка идёт, сессия №${prefs.activeSessionId}" else "Поездка не начата"
        tracker.btnToggle.text = if (active) "Завершить поездку" else "Начать поездку"
        tracker.btnToggle.setBackgroundColor(getColor(if (active) R.color.btn_stop else R.color.btn_start))
    }

    private fun login() {
        val email = tracker.etEmail.text.toString().trim()
        val password = tracker.etPassword.text.toString()
        // toast() returns Unit, so this returns early without any request; only the email is
        // trimmed.
        if (email.isEmpty() || password.isEmpty()) return toast("Введите e-mail и пароль")
        call {
            val r = api.login(email, password)
            prefs.token = r.accessToken
            prefs.refreshToken = r.refreshToken
            prefs.userName = r.user.optString("name")
            prefs.userRole = r.user.optString("role")
        }
    }

    private fun toggleSession() = call {
        if (prefs.active) {
            // activeSessionId is reset only after stopSession succeeds; on failure the trip stays
            // active.
            api.stopSession(prefs.activeSessionId)
            prefs.activeSessionId = -1
        } else {
            prefs.activeSessionId = api.startSession(tracker.etDestination.text.toString(), null)
        }
    }

    /** Запрос к ядру; ошибка показывается сообщением, панель перерисовывается. */
    private fun call(block: suspend () -> Unit) {
        scope.launch {
            try {
                block()
            } catch (e: CancellationException) {
                // Cancellation from onDestroy is rethrown, so it shows no toast and skips render()
                // on a destroyed activity.
                throw e
            } catch (e: Exception) {
                toast(e.message ?: "Сеть недоступна")
            }
            render()
        }
    }

    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_LONG).show()
}
