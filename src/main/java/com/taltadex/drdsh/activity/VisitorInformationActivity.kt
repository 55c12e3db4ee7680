/*
 * Shows the details of one DrdshUser handed over as a Serializable extra under "currDrdshUser".
 * onCreate sets the layout and wires the close button, then reads the extra and fills each text
 * view from the user's fields. It also builds an initials badge from the name. All of setData runs
 * inside one try block with an empty catch, so a failure at any field leaves the later views as
 * the layout defined them.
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


class VisitorInformationActivity : LocalizeDarkUtility(), View.OnClickListener {

    companion object{
        fun open(currActivity: Activity, currDrdshUser: DrdshUser){
            val intent = Intent(currActivity, VisitorInformationActivity::class.java)
            // getIntentData reads it back under the same "currDrdshUser" key.
            intent.putExtra("currDrdshUser", currDrdshUser)
            currActivity.startActivity(intent)
        }
    }

    private val currActivity : Activity = this
    private var arrayUserInfo = ArrayList<UserInformation>()
    /**
     * Set only in getIntentData, so setData must run after it.
     */
    private lateinit var currDrdshUser : DrdshUser
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_visitor_information)
        findViewById<TextView>(R.id.tvTitle).text = getString(R.string.user_information)
        setListener()
        getIntentData()
    }

    private fun getIntentData() {
         if(intent != null) {
             // The cast expects the object that open stored; setData is called only after it is
             // read.
             currDrdshUser = intent.getSerializableExtra("currDrdshUser") as DrdshUser
            setData()
         }
    }

    private fun setData() {
        try {
            findViewById<TextView>(R.id.tvTitle).text = currActivity.getString(R.string.user_information)
            findViewById<TextView>(R.id.tv_name).text = currDrdshUser.name
            findViewById<TextView>(R.id.tvUserMobile).text = currDrdshUser.mobile
            findViewById<TextView>(R.id.tvUserEmail).text = currDrdshUser.email
            findViewById<TextView>(R.id.tvUserCountry).text = currDrdshUser.country
            findViewById<TextView>(R.id.tvUserSubject).text = currDrdshUser.visitorSubject
            findViewById<TextView>(R.id.tvUserIpAddress).text = currDrdshUser.ipAddress
            findViewById<TextView>(R.id.tvUserBrowser).text = currDrdshUser.browser
            findViewById<TextView>(R.id.tvUserTime_zone).text = currDrdshUser.timezone
            findViewById<TextView>(R.id.tvUserLatitude).text = currDrdshUser.lat
            findViewById<TextView>(R.id.tvUserLongitude).text = currDrdshUser.lon
            findViewById<TextView>(R.id.tvUserDomain).text = currDrdshUser.domain
            findViewById<TextView>(R.id.tvUserIps).text = currDrdshUser.isp
            findViewById<TextView>(R.id.tvUserOrg).text = currDrdshUser.org
            findViewById<TextView>(R.id.tv_full_url).text = currDrdshUser.fullUrl
            findViewById<TextView>(R.id.tvUserScreenReso).text = currDrdshUser.resolution
            // The visit and chat counts are converted with toString, so they show as plain digits.
            findViewById<TextView>(R.id.tvUserTotalVisiter).text = currDrdshUser.totalVisits.toString()
            findViewById<TextView>(R.id.tvUserTotalChat).text = currDrdshUser.totalChats.toString()
            // A null name throws here and is swallowed by the catch; the fields above are already
            // shown, but the initials badge stays unset.
            val name = currDrdshUser.name!!

            // A blank name also leaves the badge unset.
            if (!name.isBlank()) {
                // Trims and splits on runs of whitespace, so " jane  doe smith " gives
                // ["jane","doe","smith"], and the first two words give "JD". A single word such as
                // "jane" gives "J".
                val parts = name.trim().split("\\s+".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                var initials: String
                if (parts.size > 1) {
                    initials = "" + parts[0][0].uppercaseChar()
                    initials += parts[1][0].uppercaseChar()
                } else {
                    initials = parts[0][0].uppercaseChar().toString()
                }

                findViewById<TextView>(R.id.tvUserName).text = initials
            }

        }catch (e : Exception){
        }
    }

    private fun setListener() {
        findViewById<ImageView>(R.id.ivClose).setOnClickListener(this)
    }

    override fun onClick(view: View?) {
        when(view!!.id){
            // Closing returns to the previous screen through the back action.
            R.id.ivClose ->onBackPressed()
        }
    }

}
