/*
 * Checks the launch path. The package's launcher intent must name SplashActivity, and the
 * application object must be MyApplication. After 3 s of main-looper time the splash has started
 * its next screen: Login with no stored agent, and Home after loggedIn().
 */
package com.taltadex.drdsh

import android.content.Intent
import com.taltadex.drdsh.activity.HomeActivity
import com.taltadex.drdsh.activity.LoginActivity
import com.taltadex.drdsh.activity.SplashActivity
import com.taltadex.drdsh.utils.MyApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.time.Duration

/** The launcher starts MyApplication and SplashActivity, which opens Login or Home after 3 s. */
@RunWith(RobolectricTestRunner::class)
class StartTest : AppTestBase() {

    private fun launch(): Intent {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is MyApplication)
        // Takes the intent from the package manager, so the manifest's launcher entry is what gets
        // tested.
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(SplashActivity::class.java.name, launcher.component!!.className)
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launcher).setup().get()
        // 3 s of looper time lets the splash start its next activity, whose intent is returned to
        // the caller.
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS)
        return shadowOf(splash).nextStartedActivity
    }

    @Test
    fun withoutStoredAgentSplashOpensLogin() {
        assertEquals(LoginActivity::class.java.name, launch().component!!.className)
    }

    @Test
    fun withStoredAgentSplashOpensHome() {
        loggedIn()
        assertEquals(HomeActivity::class.java.name, launch().component!!.className)
    }
}
