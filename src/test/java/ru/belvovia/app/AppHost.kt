/*
 * Points Prefs at a fresh stub before building the activity, so the ApiClient made in onCreate
 * uses it, then walks the window's view tree depth first.
 */
package ru.belvovia.app

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Starts the app in its host here, Robolectric, against the API core stand-in and prints the first screen (README). */
@RunWith(RobolectricTestRunner::class)
class AppHost {
    @Test fun start() {
        val stub = startStub()
        Prefs(RuntimeEnvironment.getApplication()).baseUrl = stub.url
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("${activity.getString(R.string.app_name)}, API core stand-in at ${stub.url}:")
        print(activity.window.decorView)
        stub.stop()
    }

    private fun print(view: View) {
        // isShown is false when this view or any ancestor is not visible, so hidden panels are
        // skipped with all their children.
        if (!view.isShown) return
        // BottomNavigationView is checked before ViewGroup, which it also is, so its items print
        // as one tab line.
        when (view) {
            is BottomNavigationView -> println("[tabs] " + (0 until view.menu.size()).joinToString(" | ") { "${view.menu.getItem(it).title}" })
            is TextView -> println("[${view.javaClass.simpleName}] ${view.text.ifEmpty { view.hint }}")
            is ViewGroup -> (0 until view.childCount).forEach { print(view.getChildAt(it)) }
        }
    }
}
