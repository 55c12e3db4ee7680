/*
 * Lets a user request a password reset by entering a user name. After a non-empty check, the name,
 * device id and device type are sent through APIClient. A token and email are read from the
 * response's "data" object. The token is stored in AppSession.userToken and the OTP screen is
 * opened with the email. The stored token is what links this request to the OTP step that follows.
 */
package com.taltadex.drdsh.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.taltadex.drdsh.R
import com.taltadex.drdsh.netUtils.APIClient
import com.taltadex.drdsh.netUtils.ApiUtils
import com.taltadex.drdsh.netUtils.RetrofitResponse
import com.taltadex.drdsh.utils.AppSession
import com.taltadex.drdsh.utils.RegExp
import org.json.JSONObject

class ForgotPasswordActivity : LocalizeDarkUtility() {


    companion object {
        fun open(currActivity: Activity) {
            currActivity.startActivity(Intent(currActivity, ForgotPasswordActivity::class.java))
        }
    }

    /**
     * Kept as a field so the RetrofitResponse callback can pass the activity to OtpActivity.open,
     * since this inside that anonymous object refers to the callback.
     */
    private var currActivity: AppCompatActivity = this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot_user_name)
        findViewById<TextView>(R.id.tvTitle).setText(R.string.title_forgot_password)
        findViewById<TextView>(R.id.btnLogin).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: android.view.View?) {
                // The error is shown and the request skipped only when the trimmed text is empty
                // and RegExp.chkEmpty also accepts the untrimmed text.
                if (findViewById<EditText>(R.id.etUserName).text.toString().trim().length == 0) {
                    if (RegExp.chkEmpty(findViewById<EditText>(R.id.etUserName).text.toString())) {
                        findViewById<TextView>(R.id.tvUserNameErr).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.tvUserNameErr).text = getString(R.string.enter_user_name)
                        return
                    }
                }
                callForgetPasswordservice()
            }
        })

        findViewById<ImageView>(R.id.ivBtnBack).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: android.view.View?) {
                finish()
            }
        })
    }


    private fun callForgetPasswordservice() {

        // Clears any earlier token before the request, so a failed or unparsable response leaves
        // it empty rather than stale.
        AppSession.userToken = ""

        val call =
            APIClient.client.forgetPasswordService(
                ApiUtils.forgotPassword(
                    findViewById<EditText>(R.id.etUserName).text.toString(), AppSession.deviceId,
                    AppSession.deviceType
                )
            )

        APIClient.getResponse(call, this, null, true, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                response?.let { it ->
                    try {
                        // getJSONObject and getString throw when "data", "token" or "email" is
                        // missing. That lands in the catch below, so no token is stored and the
                        // OTP screen is not opened.
                        var jsonObject = JSONObject(it).getJSONObject("data")
                        jsonObject?.let {
                            val otpVerificationToken = jsonObject.getString("token")
                            AppSession.userToken = otpVerificationToken
                            val emailId = jsonObject.getString("email")
                            // This screen stays on the back stack, so going back from the OTP
                            // screen returns here.
                            OtpActivity.open(currActivity, emailId)
                        }
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                }

            }
        })

    }


}
