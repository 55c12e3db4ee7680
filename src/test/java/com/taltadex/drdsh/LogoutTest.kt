/*
 * Checks that a session ends the same way whether the agent logs out from the drawer after
 * confirming in a second dialog, or the server ends it because the same account signed in on
 * another device. assertLoggedOut gathers the expected end state: login opens next, the stored
 * agent and token are cleared, the socket is dropped and home is finishing.
 */
package com.taltadex.drdsh

import android.view.View
import com.taltadex.drdsh.activity.HomeActivity
import com.taltadex.drdsh.activity.LoginActivity
import com.taltadex.drdsh.netUtils.APIClient
import com.taltadex.drdsh.netUtils.ApiUtils
import com.taltadex.drdsh.utils.AppPreferences
import com.taltadex.drdsh.utils.AppSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Logging out from the drawer, or by the server when the agent logs in elsewhere. */
@RunWith(RobolectricTestRunner::class)
class LogoutTest : AppTestBase() {

    private fun assertLoggedOut(home: HomeActivity) {
        nextStarted(home, LoginActivity::class.java)
        assertNull(AppPreferences.getInstance(app).userDetails)
        // After logout the token reads back as an empty string, not null.
        assertEquals("", AppPreferences.getInstance(app).getUserToken())
        assertNull(AppSession.mSocket)
        assertTrue(home.isFinishing)
    }

    @Test
    fun drawerLogoutEndsTheSession() {
        loggedIn()
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.findViewById<View>(R.id.ivHomeMenu).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.llLogout).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnOk).performClick()
        waitUntil("logout") { shadowOf(home).peekNextStartedActivity() != null }
        assertLoggedOut(home)
        // A drawer logout must also remove the session on the server, leaving no tokens there.
        assertTrue(server.locked { server.tokens.isEmpty() })
    }

    @Test
    fun loggingInElsewhereLogsThisDeviceOut() {
        loggedIn()
        val home = home()
        // This second sign-in is sent straight through the app client with a different device id,
        // so home must react to it on its own, without any click.
        APIClient.client.signInUser(ApiUtils.loginUser("sara", "Sara2026", "other-device", "android", "")).execute()
        waitUntil("logout") { shadowOf(home).peekNextStartedActivity() != null }
        assertLoggedOut(home)
    }
}
