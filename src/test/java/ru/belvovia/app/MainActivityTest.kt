/*
 * Drives MainActivity through its own views under Robolectric against an in-process stub, sharing
 * Prefs with it through the same application. A click only starts a coroutine whose request
 * finishes on another thread. Each test therefore calls waitFor to run the main looper until Prefs
 * or a panel's visibility changes, then checks Prefs, the stub's sessions and the views. Building
 * a second activity with launch() shows what survives a restart.
 */
package ru.belvovia.app

import android.graphics.drawable.ColorDrawable
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val stub = startStub()
    private val prefs = Prefs(RuntimeEnvironment.getApplication())

    @Before fun pointAtStub() { prefs.baseUrl = stub.url }

    @After fun stopStub() = stub.stop()

    /**
     * setup() runs create, start and resume, so onCreate has already shown the tracker and
     * rendered from Prefs.
     */
    private fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun MainActivity.logIn(email: String, password: String) {
        requireViewById<EditText>(R.id.et_email).setText(email)
        requireViewById<EditText>(R.id.et_password).setText(password)
        requireViewById<Button>(R.id.btn_login).performClick()
    }

    private fun MainActivity.shown(id: Int) = requireViewById<View>(id).visibility == View.VISIBLE

    private fun loggedIn() = launch().apply {
        logIn("anna@example.com", "secret")
        waitFor { shown(R.id.main_panel) }
    }

    @Test fun logInThroughTheFields() {
        val activity = loggedIn()
        assertEquals(false, activity.shown(R.id.login_panel))
        assertEquals("Анна", prefs.userName)
        assertEquals("driver", prefs.userRole)
        assertTrue(activity.requireViewById<TextView>(R.id.tv_status).text.contains("Анна (driver)"))
    }

    @Test fun emptyFieldOrWrongPasswordIsReportedAndLoginStays() {
        val activity = launch()
        activity.logIn("anna@example.com", "")
        // No waitFor here: empty fields are rejected before any request, so the toast is already
        // there.
        assertEquals("Введите e-mail и пароль", ShadowToast.getTextOfLatestToast())
        activity.logIn("anna@example.com", "wrong")
        // The server's 401 message reaches the toast through the exception message.
        waitFor { ShadowToast.getTextOfLatestToast() == "Неверный e-mail или пароль" }
        assertTrue(activity.shown(R.id.login_panel))
        assertNull(prefs.token)
    }

    @Test fun toggleStartsAndStopsTheTripSessionAcrossARestart() {
        val activity = loggedIn()
        activity.requireViewById<EditText>(R.id.et_destination).setText("Озеро")
        activity.requireViewById<Button>(R.id.btn_toggle).performClick()
        waitFor { prefs.active }
        assertEquals("Озеро", stub.sessions.getValue(prefs.activeSessionId).body.getString("destination"))

        // A fresh activity over the same Prefs must show the running trip: stop label and stop
        // colour.
        val restarted = launch()
        val toggle = restarted.requireViewById<Button>(R.id.btn_toggle)
        assertEquals("Завершить поездку", toggle.text)
        // setBackgroundColor installs a ColorDrawable, which is why the cast can read the colour
        // back.
        assertEquals(restarted.getColor(R.color.btn_stop), (toggle.background as ColorDrawable).color)
        val id = prefs.activeSessionId
        toggle.performClick()
        waitFor { !prefs.active }
        assertEquals(false, stub.sessions.getValue(id).active)
        assertEquals(restarted.getColor(R.color.btn_start), (toggle.background as ColorDrawable).color)
    }

    @Test fun logoutEndsTheTokenAndShowsLogin() {
        val activity = loggedIn()
        val token = prefs.token
        activity.requireViewById<Button>(R.id.btn_logout).performClick()
        waitFor { activity.shown(R.id.login_panel) }
        assertNull(prefs.token)
        val old = ApiClient(listOf(stub.url), { token }, { null }, { _, _ -> })
        // A client pinned to the pre-logout token must be refused by the stub.
        assertThrows(ApiClient.ApiException::class.java) { runBlocking { old.startSession(null, null) } }
    }

    @Test fun exitClosesTheApp() {
        val activity = loggedIn()
        activity.requireViewById<Button>(R.id.btn_exit_app).performClick()
        // finishAffinity() marks the activity finishing at once, so no waiting is needed.
        assertTrue(activity.isFinishing)
    }

    @Test fun webTabsLoadTheirPagesAndTheTrackerComesBackAsItWas() {
        val activity = launch()
        val nav = activity.requireViewById<BottomNavigationView>(R.id.bottom_nav)
        val content = activity.requireViewById<FrameLayout>(R.id.content_container)
        // At launch the only child is the tracker root, kept to compare identity later.
        val tracker = content.getChildAt(0)
        activity.requireViewById<EditText>(R.id.et_email).setText("anna@example.com")
        nav.selectedItemId = R.id.nav_messenger
        // The web binding's root is the WebView itself, attached alone in the container.
        val web = content.getChildAt(0) as WebView
        assertEquals("${stub.url}/messenger", shadowOf(web).lastLoadedUrl)
        nav.selectedItemId = R.id.nav_panel
        assertEquals("${stub.url}/panel", shadowOf(web).lastLoadedUrl)
        nav.selectedItemId = R.id.nav_site
        // nav_site maps to an empty page, and stub.url has no trailing slash, so the bare base is
        // loaded.
        assertEquals(stub.url, shadowOf(web).lastLoadedUrl)
        nav.selectedItemId = R.id.nav_tracker
        // The same object is re-added, so the email typed before switching is still there.
        assertSame(tracker, content.getChildAt(0))
        assertEquals("anna@example.com", activity.requireViewById<EditText>(R.id.et_email).text.toString())
    }
}
