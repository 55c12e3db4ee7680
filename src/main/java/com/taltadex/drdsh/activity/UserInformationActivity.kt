/*
 * Displays the details of one DrdshUser that the caller passes serialized in the intent, such as
 * name, contacts, address, browser, visit and chat counts and the time the chat started. open
 * stores the user under "currDrdshUser", getIntentData casts it back, and setData copies its
 * fields into a fixed set of TextViews. The header title is set in onCreate and again in setData,
 * and the back button simply leaves the screen.
 */
package com.taltadex.drdsh.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.taltadex.drdsh.R
import com.taltadex.drdsh.model.DrdshUser
import com.taltadex.drdsh.models.UserInformation
import com.taltadex.drdsh.utils.AppUtils

class UserInformationActivity : LocalizeDarkUtility(), View.OnClickListener {
    private lateinit var currDrdshUser: DrdshUser
    private var currActivity: Activity = this
    private var arrayUserInfo = ArrayList<UserInformation>()

    companion object {
        // DrdshUser goes into the intent through putExtra as a Serializable, matching
        // getSerializableExtra on the reading side.
        fun open(currActivity: Activity, currDrdshUser: DrdshUser) {
            val intent = Intent(currActivity, UserInformationActivity::class.java)
            intent.putExtra("currDrdshUser", currDrdshUser)
            currActivity.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_information)
        findViewById<TextView>(R.id.tvTitle).text = getString(R.string.user_information)
        setListener()
        getIntentData()
    }

    private fun getIntentData() {
        if (intent != null) {
            // The non-null cast throws if the extra is missing or of another type, so the screen
            // has to be started through open.
            currDrdshUser = intent.getSerializableExtra("currDrdshUser") as DrdshUser
            setData()
        }
    }

    private fun setData() {
        // Any exception stops filling at that field: views set before it keep their values, later
        // ones keep their layout text.
        try {
            findViewById<TextView>(R.id.tvTitle).text = currActivity.getString(R.string.user_information)
            findViewById<TextView>(R.id.tvCountry).text = currDrdshUser.country
            findViewById<TextView>(R.id.tvName).text = currDrdshUser.name
            findViewById<TextView>(R.id.tvMobile).text = currDrdshUser.mobile
            findViewById<TextView>(R.id.tvEmail).text = currDrdshUser.email
            findViewById<TextView>(R.id.tvSubject).text = currDrdshUser.visitorSubject
            findViewById<TextView>(R.id.tvIpAddress).text = currDrdshUser.ipAddress
            findViewById<TextView>(R.id.tvUrl).text = currDrdshUser.fullUrl
            findViewById<TextView>(R.id.tvBrowser).text = currDrdshUser.browser
            findViewById<TextView>(R.id.tvDomain).text = currDrdshUser.domain
            findViewById<TextView>(R.id.tvScreenReso).text = currDrdshUser.resolution
            // Counts are turned into strings, since setText with an Int would be taken as a string
            // resource id.
            findViewById<TextView>(R.id.tvTotalVisit).text = currDrdshUser.totalVisits.toString()
            findViewById<TextView>(R.id.tvTotalChat).text = currDrdshUser.totalChats.toString()
            // chatStartedAt arrives in the server UTC date-time format and is rewritten in the
            // display format by AppUtils.
            findViewById<TextView>(R.id.tvConnectedAt).text =
                AppUtils.convertDateFormat(
                    currDrdshUser.chatStartedAt, AppUtils.serverChatUTCDateTimeFormat,
                    AppUtils.displayDateTimeFormat
                )
        } catch (e: Exception) {
        }
    }

    private fun setListener() {
        findViewById<ImageView>(R.id.btnBack).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // Only btnBack is registered with this listener, so a click always means going back.
        when (v!!.id) {
            R.id.btnBack -> {
                onBackPressed()
            }
        }
    }

}
