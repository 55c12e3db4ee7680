/*
 * Runs password recovery end to end: the forgot screen submits a user name and the server records
 * a code in its outbox. The code screen accepts that code, the create screen sets a new password,
 * and login then works with it while the old password gets 401. Each screen is built from the
 * intent its predecessor started, taken with nextStarted, so the extras passed between screens are
 * the app's own. The code screen's countdown is driven by advancing the main looper.
 * newPasswordRules opens the create screen directly to check only its validation.
 */
package com.taltadex.drdsh

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.mukesh.OtpView
import com.taltadex.drdsh.activity.CreatePasswordActivity
import com.taltadex.drdsh.activity.ForgotPasswordActivity
import com.taltadex.drdsh.activity.HomeActivity
import com.taltadex.drdsh.activity.LoginActivity
import com.taltadex.drdsh.activity.OtpActivity
import com.taltadex.drdsh.netUtils.APIClient
import com.taltadex.drdsh.netUtils.ApiUtils
import com.taltadex.drdsh.utils.AppSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Forgot password -> code -> new password -> login. */
@RunWith(RobolectricTestRunner::class)
class ResetPasswordTest : AppTestBase() {

    /**
     * Reads codes from the server outbox, newest last, so after a resend this returns the
     * replacement code.
     */
    private fun lastCode() = server.locked { server.outbox.last { it["type"] == "code" }["code"] as String }

    /**
     * Submitting the user name on the forgot screen starts the code screen. The wait ends as soon
     * as any activity has been started, and the code screen is built from that intent. It must
     * show the account's email taken from the server.
     */
    private fun otpScreen(): OtpActivity {
        val forgot = Robolectric.buildActivity(ForgotPasswordActivity::class.java).setup().get()
        forgot.findViewById<EditText>(R.id.etUserName).setText("sara")
        forgot.findViewById<View>(R.id.btnLogin).performClick()
        waitUntil("otp screen") { shadowOf(forgot).peekNextStartedActivity() != null }
        val otp = Robolectric.buildActivity(OtpActivity::class.java, nextStarted(forgot, OtpActivity::class.java)).setup().get()
        assertEquals("sara@acme.example", otp.findViewById<TextView>(R.id.tvEmail).text)
        return otp
    }

    @Test
    fun codeFromTheServerLeadsToANewPasswordThatLogsIn() {
        val otp = otpScreen()
        // Kept so the test can show that the resend issues a different code.
        val first = lastCode()
        // the timer runs out, resend brings a new code and starts the timer again
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS)
        assertEquals(View.VISIBLE, otp.findViewById<View>(R.id.llResend).visibility)
        otp.findViewById<View>(R.id.tvResendOtp).performClick()
        // Completion of the resend is detected by AppSession.userToken turning non-empty.
        waitUntil("new code") { AppSession.userToken.isNotEmpty() }
        // 2 s after the resend the timer row is back. The label without its " Sec" suffix gives
        // the seconds left, which must be 50 to 59.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertEquals(View.GONE, otp.findViewById<View>(R.id.llResend).visibility)
        assertEquals(View.VISIBLE, otp.findViewById<View>(R.id.llTimer).visibility)
        val left = otp.findViewById<TextView>(R.id.tvTimer).text.toString().removeSuffix(" Sec").toInt()
        assertTrue("timer restarted, $left s left", left in 50..59)
        assertNotEquals(first, lastCode())

        // Filling the OtpView with the whole code triggers the check by itself; no button is
        // pressed.
        otp.findViewById<OtpView>(R.id.otpView).setText(lastCode())
        waitUntil("create password") { shadowOf(otp).peekNextStartedActivity() != null }
        val create = Robolectric.buildActivity(CreatePasswordActivity::class.java, nextStarted(otp, CreatePasswordActivity::class.java)).setup().get()
        create.findViewById<EditText>(R.id.etNewPassword).setText("NewPass99")
        create.findViewById<EditText>(R.id.etConfirmPassword).setText("NewPass99")
        create.findViewById<View>(R.id.btnSubmit).performClick()
        waitUntil("login") { shadowOf(create).peekNextStartedActivity() != null }
        // Confirms that the create screen goes to login. A fresh LoginActivity is built below to
        // sign in.
        nextStarted(create, LoginActivity::class.java)

        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.etUserName).setText("sara")
        login.findViewById<EditText>(R.id.etPassword).setText("NewPass99")
        login.findViewById<View>(R.id.btnLogin).performClick()
        waitUntil("home") { shadowOf(login).peekNextStartedActivity() != null }
        nextStarted(login, HomeActivity::class.java)
        // Calls the sign-in API directly with the previous password. A 401 shows the reset
        // replaced it.
        val old = APIClient.client.signInUser(ApiUtils.loginUser("sara", "Sara2026", "d", "android", "")).execute()
        assertEquals(401, old.code())
    }

    @Test
    fun wrongCodeStaysOnTheCodeScreen() {
        val otp = otpScreen()
        // Uses whichever of two codes differs from the real one, so the entry is always wrong.
        otp.findViewById<OtpView>(R.id.otpView).setText(if (lastCode() == "1111") "2222" else "1111")
        waitUntil("refusal") { org.robolectric.shadows.ShadowToast.getLatestToast() != null }
        // No activity was started, so the app stays on the code screen.
        assertNull(shadowOf(otp).nextStartedActivity)
    }

    @Test
    fun newPasswordRules() {
        // Built straight from an intent carrying accountID, skipping the earlier steps.
        val intent = android.content.Intent(app, CreatePasswordActivity::class.java).putExtra("accountID", "a1")
        val create = Robolectric.buildActivity(CreatePasswordActivity::class.java, intent).setup().get()
        val error = create.findViewById<TextView>(R.id.tvNewPasswordErr)
        val confirmError = create.findViewById<TextView>(R.id.tvConfirmPasswordErr)
        // Writes both fields and presses submit. Each case below checks the error labels it leaves
        // behind.
        fun submit(password: String, confirm: String) {
            create.findViewById<EditText>(R.id.etNewPassword).setText(password)
            create.findViewById<EditText>(R.id.etConfirmPassword).setText(confirm)
            create.findViewById<View>(R.id.btnSubmit).performClick()
        }
        submit("", "")
        assertEquals(create.getString(R.string.cant_be_empty), error.text)
        submit("letters-only", "letters-only")
        assertEquals(create.getString(R.string.password_valid_error), error.text)
        // "Short1" is refused with the same message as the letters-only password.
        submit("Short1", "Short1")
        assertEquals(create.getString(R.string.password_valid_error), error.text)
        // Two different valid passwords: the first error hides, and only the mismatch error shows.
        submit("Longer123", "Longer124")
        assertEquals(View.GONE, error.visibility)
        assertEquals(create.getString(R.string.password_not_matched), confirmError.text)
        // The looper is drained so that any activity start queued by these submits would be
        // visible.
        ShadowLooper.idleMainLooper()
        assertNull(shadowOf(create).nextStartedActivity)
    }
}
