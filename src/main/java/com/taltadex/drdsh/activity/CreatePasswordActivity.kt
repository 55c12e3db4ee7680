/*
 * Lets a user set a new password for the account whose ID arrives in the launching intent. open()
 * starts the screen with the "accountID" extra. onCreate retitles the forgot-password layout,
 * wires the clicks, then reads the ID. Submit runs createPassWordValidation, and only if it passes
 * does setPassWordService send the password with the session token and device details through
 * APIClient. A response that parses as JSON moves the user to the login screen.
 */
package com.taltadex.drdsh.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.google.android.material.textfield.TextInputEditText
import com.taltadex.drdsh.R
import com.taltadex.drdsh.netUtils.APIClient
import com.taltadex.drdsh.netUtils.ApiUtils
import com.taltadex.drdsh.netUtils.RetrofitResponse
import com.taltadex.drdsh.utils.AppSession
import com.taltadex.drdsh.utils.RegExp
import org.json.JSONObject
import retrofit2.Call

class CreatePasswordActivity : LocalizeDarkUtility(), View.OnClickListener {

    /**
     * Serves as the context for toasts, the API call and navigation.
     */
    private var currActivity: Activity = this
    /**
     * Empty until getIntentDat fills it from the intent. setPassWordService sends whatever it
     * holds at that moment.
     */
    private var accountID = ""

    companion object {
        fun open(currActivity: Activity, accountID: String) {
            val newIntent = Intent(currActivity, CreatePasswordActivity::class.java)
            // The key "accountID" must match the one getIntentDat reads.
            newIntent.putExtra("accountID", accountID)
            currActivity.startActivity(newIntent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The forgot-password layout is reused and only its title changes, so the ids used below
        // must exist in that layout.
        setContentView(R.layout.activity_forgot_password)
        findViewById<TextView>(R.id.tvTitle).setText(R.string.create_password)
        setListener()
        getIntentDat()
    }

    private fun getIntentDat() {
        if (intent != null) {
            // The extra is required: the non-null assertion throws if the activity was started
            // without it.
            accountID = intent.getStringExtra("accountID")!!
            Toast.makeText(currActivity, accountID, Toast.LENGTH_SHORT).show()
        }
    }

    private fun setListener() {
        findViewById<ImageView>(R.id.ivBtnBack).setOnClickListener(this)
        findViewById<TextView>(R.id.btnSubmit).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // Clicks from any other view match neither branch and do nothing.
        when (v!!.id) {
            R.id.btnSubmit -> {
                if (createPassWordValidation()) {
                    setPassWordService()
                }
            }
            R.id.ivBtnBack -> {
                onBackPressed()
            }
        }
    }

    private fun setPassWordService() {
        // The new password is read from the field at call time, so it is the same text the
        // validation just checked.
        val call: Call<String> = APIClient.client.updatePasswordService(
            ApiUtils.updatePasswordService(
                accountID,
                AppSession.token,
                findViewById<TextInputEditText>(R.id.etNewPassword).text.toString(),
                AppSession.deviceId,
                AppSession.deviceType
            )
        )
        APIClient.getResponse(call, currActivity, null, true, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                // A null response does nothing, and the user stays on this screen.
                response?.let {
                    try {
                        // Parsing only checks that the response is valid JSON before continuing
                        JSONObject(it)
                        LoginActivity.open(currActivity)
                    } catch (e: Exception) {
                        // On a parse failure the stack trace is printed, and the screen stays
                        // open.
                        e.printStackTrace()
                    }
                }
            }
        })
    }

    /**
     * Returns true only when the new password is non-empty, passes RegExp.isValidPASSWORD and
     * equals the confirmation.
     */
    private fun createPassWordValidation(): Boolean {
        var isOk = false

        val password: String =
            findViewById<TextInputEditText>(R.id.etNewPassword).text.toString()
        val confirmPassword: String =
            findViewById<TextInputEditText>(R.id.etConfirmPassword).text.toString()

        // The first matching branch wins, so an empty password shows only the empty error and not
        // the format error.
        when {
            RegExp.chkEmpty(password) -> {
                findViewById<TextView>(R.id.tvNewPasswordErr).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tvNewPasswordErr).text = getString(R.string.cant_be_empty)
            }

            !RegExp.isValidPASSWORD(password) -> {
                findViewById<TextView>(R.id.tvNewPasswordErr).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tvNewPasswordErr).text = getString(R.string.password_valid_error)
            }

            else -> {
                isOk = true
                findViewById<TextView>(R.id.tvNewPasswordErr).visibility = View.GONE
                findViewById<TextView>(R.id.tvConfirmPasswordErr).visibility = View.GONE
            }
        }

        // This check runs whatever the when decided, so it can turn a pass into a failure. For
        // example, a password that passes the format check but differs from its confirmation first
        // hides both errors in the else branch. This check then shows the mismatch error and
        // returns false.
        if (password != confirmPassword) {
            isOk = false;
            findViewById<TextView>(R.id.tvConfirmPasswordErr).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvConfirmPasswordErr).text =getString(R.string.password_not_matched)
        }

        return isOk
    }

}
