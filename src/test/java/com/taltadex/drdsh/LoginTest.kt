/*
 * Fills the login form, clicks the button and checks the result. A good pair stores the agent and
 * a token and opens home. A wrong password raises a toast and stores nothing. Blank fields show
 * inline errors and the screen stays open. The login helper only builds and submits the form, and
 * each test then waits for the asynchronous outcome it expects.
 */
package com.taltadex.drdsh

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.taltadex.drdsh.activity.HomeActivity
import com.taltadex.drdsh.activity.LoginActivity
import com.taltadex.drdsh.netUtils.APIClient
import com.taltadex.drdsh.netUtils.ApiUtils
import com.taltadex.drdsh.utils.AppPreferences
import com.taltadex.drdsh.utils.AppSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Logging in. */
@RunWith(RobolectricTestRunner::class)
class LoginTest : AppTestBase() {

    /**
     * Builds a fresh login screen on every call, so each attempt starts with empty fields and
     * hidden errors.
     */
    private fun login(user: String, password: String): LoginActivity {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.etUserName).setText(user)
        login.findViewById<EditText>(R.id.etPassword).setText(password)
        login.findViewById<View>(R.id.btnLogin).performClick()
        return login
    }

    @Test
    fun goodCredentialsStoreTokenAndAgentAndOpenHome() {
        val login = login("sara", "Sara2026")
        waitUntil("home") { shadowOf(login).peekNextStartedActivity() != null }
        nextStarted(login, HomeActivity::class.java)
        val prefs = AppPreferences.getInstance(app)
        assertEquals("a1", prefs.userDetails!!.id)
        // The stored token must be one that the test server maps to the same agent id, which ties
        // the local preference to a server-side session.
        assertEquals("a1", server.locked { server.tokens[prefs.getUserToken()] })
        // later calls carry it: my settings is only given with a valid token
        val settings = APIClient.client.getAgentSetting(ApiUtils.agentSetting(AppSession.deviceId, AppSession.deviceType)).execute()
        assertEquals(200, settings.code())
    }

    @Test
    fun wrongPasswordIsRefusedAndReported() {
        val login = login("sara", "nope")
        waitUntil("error toast") { ShadowToast.getLatestToast() != null }
        assertEquals("Wrong user name or password", (ShadowToast.getLatestToast().view as TextView).text)
        // nextStartedActivity being null means the failed attempt opened no other screen.
        assertNull(shadowOf(login).nextStartedActivity)
        assertNull(AppPreferences.getInstance(app).userDetails)
    }

    @Test
    fun emptyFieldsShowTheirErrorsOneAtATime() {
        // A name made only of spaces counts as empty. Only the first failing field is reported per
        // click, so the password error stays hidden.
        val login = login("  ", "x")
        val userErr = login.findViewById<TextView>(R.id.tvUserNameErr)
        val passErr = login.findViewById<TextView>(R.id.tvUserPasswordErr)
        assertEquals(View.VISIBLE, userErr.visibility)
        assertEquals(View.GONE, passErr.visibility)
        login.findViewById<EditText>(R.id.etUserName).setText("sara")
        login.findViewById<EditText>(R.id.etPassword).setText("")
        login.findViewById<View>(R.id.btnLogin).performClick()
        // Once the name is fixed and the password is cleared, the error moves to the password
        // field and the name error hides.
        assertEquals(View.GONE, userErr.visibility)
        assertEquals(login.getString(R.string.enter_password), passErr.text)
        assertNull(shadowOf(login).nextStartedActivity)
    }
}
