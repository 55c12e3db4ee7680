/*
 * Builds the launcher activity, then loops until the time is up. Each pass idles the main looper
 * and sleeps. Whenever the current screen has started another activity, that one is built from its
 * intent, made current, and its visible texts are printed.
 */
package com.taltadex.drdsh

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.taltadex.drdsh.activity.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * Starts the program: the chat server from stubs/server and the app from its launcher under
 * Robolectric, pointed at it. It logs in as -Drun.user / -Drun.password (the data file's first
 * agent by default), then keeps the app running for -Drun.minutes, printing each screen it shows.
 * Not part of the test suite; see the README.
 */
@RunWith(RobolectricTestRunner::class)
class AppRun : AppTestBase() {

    /**
     * Walks the view tree for TextView texts that are shown and not blank. EditText is matched
     * first, so typed input is left out.
     */
    private fun texts(view: View): List<String> = when (view) {
        is EditText -> emptyList()
        is TextView -> if (view.isShown && view.text.isNotBlank()) listOf(view.text.toString()) else emptyList()
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun show(activity: Activity) =
        println("[app] ${activity.javaClass.simpleName}: ${texts(activity.window.decorView).joinToString(" | ")}")

    @Test
    fun run() {
        println("[app] chat server at ${server.url}; visitors connect there with the query visitor_id=<id>")
        // The launcher intent is passed so the first activity sees the intent a real start would
        // give it.
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        var current: ActivityController<out Activity> = Robolectric.buildActivity(SplashActivity::class.java, launcher).setup()
        show(current.get())
        // Minutes can be fractional, so 0.5 gives 30000 ms; without the setting, the run lasts
        // five minutes.
        val end = System.currentTimeMillis() + ((System.getProperty("run.minutes") ?: "5").toDouble() * 60000).toLong()
        var lastScreen = ""
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            Thread.sleep(100)
            // nextStartedActivity takes the intent off the queue, so each started screen is built
            // only once.
            val next = shadowOf(current.get()).nextStartedActivity ?: continue
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(next.component!!.className) as Class<Activity>
            current = Robolectric.buildActivity(type, next).setup()
            val activity = current.get()
            show(activity)
            // The form is filled only when arriving at login from another screen, so a login
            // screen that opens itself again is not submitted over and over.
            if (type.simpleName == "LoginActivity" && lastScreen != "LoginActivity") {
                activity.findViewById<EditText>(R.id.etUserName).setText(System.getProperty("run.user") ?: "sara")
                activity.findViewById<EditText>(R.id.etPassword).setText(System.getProperty("run.password") ?: "Sara2026")
                activity.findViewById<View>(R.id.btnLogin).performClick()
            }
            lastScreen = type.simpleName
        }
        show(current.get())
    }
}
