/*
 * Hosts the agent login screen. Its flow checks that both fields are filled, posts the credentials
 * with the device id, device type and any Firebase token received so far, then saves the returned
 * token and agent profile and opens the home screen. Fetching the Firebase token starts in
 * onCreate and runs asynchronously, storing its result in a field that the login request reads
 * later. Switching language writes the new locale to preferences and to AppSession, then restarts
 * this screen as a fresh task so the layout reloads in that locale.
 */
package com.taltadex.drdsh.activity

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View

import androidx.core.content.ContextCompat

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.taltadex.drdsh.R
import com.taltadex.drdsh.model.Agent
import com.taltadex.drdsh.models.Status
import com.taltadex.drdsh.netUtils.APIClient
import com.taltadex.drdsh.netUtils.ApiUtils
import com.taltadex.drdsh.netUtils.RetrofitResponse
import com.taltadex.drdsh.utils.AppPreferences
import com.taltadex.drdsh.utils.AppSession
import com.taltadex.drdsh.utils.Constants
import com.taltadex.drdsh.utils.RegExp

import kotlinx.android.synthetic.main.activity_login.*

import org.json.JSONObject

class LoginActivity : LocalizeDarkUtility(), View.OnClickListener {

    /**
     * Kept so the anonymous callbacks below can pass this activity as a Context.
     */
    private var currActivity: Activity = this

    /**
     * Empty until the asynchronous token callback in getFcmToken succeeds, so a login sent before
     * then carries an empty token.
     */
    private var fcm_Id = ""

    var agentStatus = 0

    lateinit var dialog: AlertDialog

    companion object {
        fun open(currActivity: Activity) {
            val intent = Intent(currActivity, LoginActivity::class.java)
            // CLEAR_TASK with NEW_TASK leaves this screen as the only activity in its task, so
            // Back cannot return to screens that were open before it.
            intent.flags =
                Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            currActivity.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        setListener()
        getFcmToken()

        // The label names the language the user can switch to, not the current one: English shows
        // the Arabic label.
        if (AppSession.isLocaleEnglish) {
            tvLang.text = getString(R.string.arabic)
        } else {
            tvLang.text = getString(R.string.english)
        }

    }

    private fun setListener() {
        tvForgotPassword.setOnClickListener(this)
        btnLogin.setOnClickListener(this)
        btnArabic.setOnClickListener(this)
        btnEnglish.setOnClickListener(this)
        llLanguageSwitch.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // Throws if the view is null; clicks from registered views with no branch here have no
        // effect.
        when (v!!.id) {

            R.id.tvForgotPassword -> {
                ForgotPasswordActivity.open(currActivity)
            }

            R.id.llLanguageSwitch -> {
                changeLanguage()
            }

            R.id.btnLogin -> {
                if (loginValidation()) {
                    callLoginWebservice()
                }
            }

        }
    }

    private fun changeLanguage() {
        // A locale other than "en" or "ar" matches neither branch, so nothing is saved or
        // restarted.
        if (AppSession.locale == "en") {
            tvLang.text = getString(R.string.arabic)
            AppPreferences.getInstance(currActivity).saveInPreference(Constants.KEY_PREF_USER_LANGUAGE, "ar")
            AppSession.locale = "ar"
            AppSession.isLocaleEnglish = false
            // The screen is restarted through open and this instance is finished so the layout
            // inflates again under the new locale.
            open(currActivity)
            finish()

        } else if (AppSession.locale == "ar") {
            tvLang.text = getString(R.string.english)
            AppPreferences.getInstance(currActivity).saveInPreference(Constants.KEY_PREF_USER_LANGUAGE, "en")
            AppSession.locale = "en"
            AppSession.isLocaleEnglish = true
            open(currActivity)
            finish()
        }
    }

    private fun callLoginWebservice() {
        val apiService = APIClient.client
        val call =
            apiService.signInUser(
                ApiUtils.loginUser(
                    etUserName.text.toString(),
                    etPassword.text.toString(),
                    AppSession.deviceId,
                    AppSession.deviceType,
                    fcm_Id
                )
            )
        // The callback ignores a null response, so nothing is saved and no screen is opened in
        // that case.
        APIClient.getResponse(call, currActivity, null, true,
            object : RetrofitResponse {
                override fun onResponse(response: String?) {
                    if (response != null) {
                        try {
                            val jObjData = JSONObject(response)
                            // The top-level "data" object holds the token and a nested "data"
                            // object with the agent profile.
                            val data = jObjData.optJSONObject("data")
                            if (data != null) {
                                // getString throws if "token" is missing; the catch below only
                                // logs the error, and no session data is kept.
                                AppSession.userToken = data.getString("token")
                                // The token is saved before the profile is parsed, so if parsing
                                // the nested object fails the token stays stored with no profile
                                // saved.
                                AppPreferences.getInstance(currActivity).saveUserToken(AppSession.userToken)

                                val type = object : TypeToken<Agent?>() {}.type
                                val userData = Gson().fromJson<Agent>(data.getJSONObject("data").toString(), type)
                                if (userData != null) {
                                    AppPreferences.getInstance(currActivity).saveUserDetails(userData)
                                    // The home screen opens only when the profile parses to a
                                    // non-null Agent.
                                    HomeActivity.open(currActivity)
                                }
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            })
    }

    /**
     * @Use: Here to get FCM TOKEN key
     */
    private fun getFcmToken() {
        // Initialised here so FirebaseInstanceId can be used from onCreate.
        FirebaseApp.initializeApp(this)
        val instanceId = FirebaseInstanceId.getInstance()
        instanceId.instanceId
            .addOnCompleteListener(object : OnCompleteListener<InstanceIdResult> {
                override fun onComplete(task: Task<InstanceIdResult>) {
                    if (!task.isSuccessful) {
                        // On failure fcm_Id stays empty and the failure is only logged.
                        Log.w("", "getInstanceId failed", task.exception)
                        return
                    }
                    // Get new Instance ID token
                    val token = task.result?.token
                    // Store the token and keep it for the login request
                    if (!token.isNullOrEmpty()) {
                        AppPreferences.getInstance(applicationContext)
                            .saveInPreference(Constants.KEY_FCM_TOKEN, token)
                        Log.d("fcm Token", "token received")
                        fcm_Id = token
                    }
                }
            })
    }

    /**
     * Both values are checked after trimming. Only the first failing field shows an error, so with
     * both fields empty only the user-name message appears. Returns true only when both checks
     * pass.
     */
    private fun loginValidation(): Boolean {
        var flag = false
        val userName = etUserName.text.toString().trim()
        val pass = etPassword.text.toString().trim()
        // Earlier error messages are hidden first so a corrected field does not keep a stale
        // error.
        tvUserNameErr.visibility = View.GONE
        tvUserPasswordErr.visibility = View.GONE
        if (RegExp.chkEmpty(userName)) {
            tvUserNameErr.visibility = View.VISIBLE
            tvUserNameErr.text = getString(R.string.enter_user_name)
        } else if (RegExp.chkEmpty(pass)) {
            tvUserPasswordErr.visibility = View.VISIBLE
            tvUserPasswordErr.text = getString(R.string.enter_password)
        } else {
            tvUserNameErr.visibility = View.GONE
            tvUserPasswordErr.visibility = View.GONE
            flag = true
        }
        return flag
    }


    /**
     * @Use : used to switch between Arabic and English language
     */
    private fun selectedLanguage(selected: String, isFirstTime: Boolean) {
        // Both buttons are reset to the unselected look before the chosen one is highlighted, so
        // exactly one ends up highlighted for "ar" or "en"; any other value leaves both reset.
        btnArabic.setTextColor(ContextCompat.getColor(currActivity, R.color.colorPrimary))
        btnArabic.setBackgroundResource(0)
        btnEnglish.setTextColor(ContextCompat.getColor(currActivity, R.color.colorPrimary))
        btnEnglish.setBackgroundResource(0)

        when (selected) {
            "ar" -> {
                btnArabic.setTextColor(ContextCompat.getColor(currActivity, R.color.colorWhite))
                btnArabic.setBackgroundResource(R.drawable.bg_select_locale_ar)
                btnEnglish.setTextColor(ContextCompat.getColor(currActivity, R.color.colorPrimary))
                btnEnglish.setBackgroundResource(R.drawable.bg_select_locale_en)
                AppSession.locale = "ar"
                AppSession.isLocaleEnglish = false
                AppPreferences.getInstance(currActivity).saveAppLanguage(AppSession.locale)
                // open clears the task through its flags, which replaces this screen with a new
                // one in the saved locale.
                open(currActivity)
            }
            "en" -> {
                btnEnglish.setTextColor(ContextCompat.getColor(currActivity, R.color.colorWhite))
                btnEnglish.setBackgroundResource(R.drawable.bg_select_locale_en)
                btnArabic.setTextColor(ContextCompat.getColor(currActivity, R.color.colorPrimary))
                btnArabic.setBackgroundResource(R.drawable.bg_select_locale_ar)
                AppSession.locale = "en"
                AppSession.isLocaleEnglish = true
                AppPreferences.getInstance(currActivity).saveAppLanguage(AppSession.locale)
                open(currActivity)
            }
        }
    }


    /**
     * Copies the agent status and closes the dialog; dialog must be assigned before this is
     * called, or accessing the lateinit field throws.
     */
    fun setAgentStatus(status: Status) {
        agentStatus = status.agentStatus
        dialog.dismiss()
    }
}
