/*
 * Shows the screen where a user enters a one-time code sent for the username passed in, runs a
 * 60-second countdown before offering a resend, and submits the code as soon as the OtpView
 * reports it complete. onCreate registers the listeners first, then getIntentData reads the
 * username, fills the texts and starts the countdown. A completed code goes to callOtpWebservice,
 * which stores the returned token and id in AppSession and opens CreatePasswordActivity. A resend
 * clears AppSession.userToken, asks for a new code, stores the new token and restarts the
 * countdown; verification always sends whatever userToken AppSession holds at that moment.
 */
package com.taltadex.drdsh.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.taltadex.drdsh.R
import com.taltadex.drdsh.netUtils.APIClient
import com.taltadex.drdsh.netUtils.ApiUtils
import com.taltadex.drdsh.netUtils.RetrofitResponse
import com.taltadex.drdsh.utils.AppSession
import com.mukesh.OnOtpCompletionListener
import com.mukesh.OtpView
import java.util.concurrent.TimeUnit
import org.json.JSONObject

class OtpActivity : LocalizeDarkUtility(), View.OnClickListener {

    private var currActivity: Activity = this
    private var username = ""

    companion object {
        /**
         * The extra key "username" must match the one getIntentData reads, or the screen shows and
         * sends an empty username.
         */
        fun open(currActivity: Activity, username: String) {
            val intent = Intent(currActivity, OtpActivity::class.java)
            intent.putExtra("username", username)
            currActivity.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_otp)
        setListener()
        getIntentData()
    }

    private fun getIntentData() {
        if (intent != null) {
            if (intent.hasExtra("username"))
                // Without the extra, username stays the empty string and is sent to both web calls
                // as is.
                username = intent.getStringExtra("username")!!
        }
        setData()
        countDownTimer()
    }

    private fun countDownTimer() {
        // The timer row shows while it counts down, also after a resend.
        findViewById<LinearLayout>(R.id.llTimer).visibility = View.VISIBLE
        // Counts 60000 ms in 1000 ms ticks; each call starts a new timer that is not kept, so
        // nothing here cancels a running one.
        object : CountDownTimer(60000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Keeps only the seconds within the current minute, e.g. 42500 ms left gives 42
                // seconds minus 0 minutes, shown as "42 Sec".
                findViewById<TextView>(R.id.tvTimer).text =
                    "" + String.format("%02d", TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                            TimeUnit.MINUTES.toSeconds(
                                TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))) + " Sec"

            }

            /**
             * When the minute is over the timer row gives way to the resend row, which is the only
             * way to reach callResendOtpWebservice.
             */
            override fun onFinish() {
                findViewById<LinearLayout>(R.id.llResend).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.llTimer).visibility = View.GONE
            }

        }.start()
    }

    private fun setData() {
        findViewById<TextView>(R.id.tvTitle).text = getString(R.string.verify)
        findViewById<TextView>(R.id.tvMailToBeSend).text =
            getString(R.string.we_have_send_verify_code_on)
        findViewById<TextView>(R.id.tvEmail).text = username;
    }

    private fun setListener() {
        findViewById<ImageView>(R.id.ivBtnBack).setOnClickListener(this)
        findViewById<TextView>(R.id.tvResendOtp).setOnClickListener(this)
        findViewById<OtpView>(R.id.otpView).otpCompletionListener =
            object : OnOtpCompletionListener {
                override fun onOtpCompleted(otp: String) {
                    callOtpWebservice(otp)
                }

            }
    }


    private fun callOtpWebservice(otp: String) {
        val call = APIClient.client.verifyOTP(
            ApiUtils.verifyOtp(
                username,
                AppSession.userToken, otp, AppSession.deviceId, AppSession.deviceType
            )
        )
        APIClient.getResponse(call, currActivity, null, true, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (response != null) {
                    try {
                        val rootObject = JSONObject(response)
                        // A missing or non-object "data" key throws here and lands in the catch,
                        // so nothing is stored and no screen opens.
                        var dataObject = rootObject.getJSONObject("data")
                        if (dataObject != null) {
                            // Token and id are stored in AppSession before the next screen opens,
                            // and that screen receives the id.
                            AppSession.token = dataObject.getString("token")
                            AppSession.id = dataObject.getString("id")
                            CreatePasswordActivity.open(currActivity, AppSession.id)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }

    private fun callResendOtpWebservice() {
        // Hiding the resend row at once keeps it from being tapped again while the request runs.
        findViewById<LinearLayout>(R.id.llResend).visibility = View.GONE
        // The old token is cleared before the request, so if the resend fails the next
        // verification sends an empty userToken.
        AppSession.userToken = ""
        val call = APIClient.client.resendOtp(
            ApiUtils.resendOtp(
                username,
                AppSession.deviceId, AppSession.deviceType
            )
        )
        APIClient.getResponse(call, currActivity, null, true, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (response != null) {
                    try {
                        val rootObject = JSONObject(response)
                        var dataObject = rootObject.getJSONObject("data")
                        if (dataObject != null) {
                            // The next verification sends this new token; countDownTimer also
                            // shows the timer row again.
                            AppSession.userToken = dataObject.getString("token")
                            countDownTimer()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }

    override fun onClick(v: View?) {
        // Only the back button and the resend text are registered with this listener, so other ids
        // fall through.
        when (v!!.id) {
            R.id.ivBtnBack -> {
                onBackPressed()
            }
            R.id.tvResendOtp -> {
                callResendOtpWebservice()
            }
        }
    }
}
