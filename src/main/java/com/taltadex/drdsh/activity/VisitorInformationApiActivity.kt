/*
 * Displays the details of one visitor fetched from the server. open() puts a DrdshUser into the
 * Intent under "currDrdshUser". onCreate inflates the layout, wires the close button and reads
 * that extra, whose id is sent in a visitorInformation request through APIClient. The callback
 * parses the response's "data" object with Gson into a UserInformationModel, writes each field
 * into its TextView, formats the chat start and end times and builds initials from the name. The
 * close icon is the only view that onClick handles, and it leaves the screen.
 */
package com.taltadex.drdsh.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.taltadex.drdsh.R
import com.taltadex.drdsh.models.UserInformation
import com.taltadex.drdsh.models.UserInformationModel
import com.taltadex.drdsh.model.DrdshUser
import com.taltadex.drdsh.netUtils.APIClient
import com.taltadex.drdsh.netUtils.ApiUtils
import com.taltadex.drdsh.netUtils.RetrofitResponse
import com.taltadex.drdsh.utils.AppSession
import com.taltadex.drdsh.utils.AppUtils
import org.json.JSONObject
import retrofit2.Call

/**
 * Shows one visitor's details, fetched by the id of the DrdshUser passed in through open().
 */
class VisitorInformationApiActivity : LocalizeDarkUtility(), View.OnClickListener {
    /**
     * Held as the Activity context passed to APIClient.getResponse and used for string lookups
     * inside the anonymous callback.
     */
    private var currActivity: Activity = this
    private var arrayUserInfo = ArrayList<UserInformation>()
    private var currDrdshUser= DrdshUser()
    /**
     * Assigned only in getIntentData, so it must not be read before onCreate has run that method.
     */
    private lateinit var visitorModel: DrdshUser

    companion object {
        /**
         * The key "currDrdshUser" must match the one getIntentData reads.
         */
        fun open(currActivity: Activity, currDrdshUser: DrdshUser) {
            val intent = Intent(currActivity, VisitorInformationApiActivity::class.java)
            intent.putExtra("currDrdshUser", currDrdshUser)
            currActivity.startActivity(intent)
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_visitor_api_information)

        findViewById<TextView>(R.id.tvTitle).text = getString(R.string.user_information)
        // The close button is wired before the request starts, so the user can leave while the
        // response is pending.
        setListener()
        getIntentData()
    }


    private fun getIntentData() {
        // When the extra is present, its id is sent in the request right away.
        if (intent != null) {
            visitorModel =
                intent.getSerializableExtra("currDrdshUser") as DrdshUser
            visitorInformationApi(visitorModel.id)

        }
    }

    private fun visitorInformationApi(id: String?) {
        // The request carries the device id and type from AppSession along with the visitor id as
        // a string.
        val call: Call<String> = APIClient.client.visitorInformation(
            ApiUtils.visitorInformation(
                AppSession.deviceId, AppSession.deviceType,
                id.toString()
            )
        )

        APIClient.getResponse(call, currActivity, null, true, object : RetrofitResponse {
            override fun onResponse(rawResponse: String?) {
                try {
                    if (rawResponse != null) {

                        // JSONObject.getJSONObject throws if "data" is missing or not an object.
                        // The catch below handles that, so nothing on screen changes.
                        val jsonObject = JSONObject(rawResponse)
                        val data_response = jsonObject.getJSONObject("data")
                        var listType = object : TypeToken<UserInformationModel>() {}.type
                        val data: UserInformationModel? = Gson().fromJson(
                            data_response.toString(),
                            listType
                        )

                        if (data != null) {
                            // The title was already set in onCreate and is set again once data
                            // arrives.
                            findViewById<TextView>(R.id.tvTitle).text =
                                currActivity.getString(R.string.user_information)

                            // A visitor with no name is labelled by IP address instead.
                            if (data.name != null) {
                                findViewById<TextView>(R.id.tv_Api_name).text = data.name
                            } else {
                                findViewById<TextView>(R.id.tv_Api_name).text = data.ipAddress
                            }

                            findViewById<TextView>(R.id.tvUserMobile).text = data.mobile
                            findViewById<TextView>(R.id.tvUserEmail).text = data.email
                            findViewById<TextView>(R.id.tvUserCountry).text = data.country
                            findViewById<TextView>(R.id.tvUserCity).text = data.city
                            findViewById<TextView>(R.id.tvUserIpAddress).text = data.ipAddress
                            findViewById<TextView>(R.id.tvUserBrowser).text = data.browser
                            findViewById<TextView>(R.id.tvUserTime_zone).text = data.timezone
                            findViewById<TextView>(R.id.tvUserLatitude).text = data.lat
                            findViewById<TextView>(R.id.tvUserLongitude).text = data.lon
                            findViewById<TextView>(R.id.tvUserDomain).text = data.domain
                            findViewById<TextView>(R.id.tvUserPlatform).text = data.platform
                            findViewById<TextView>(R.id.tvUserIps).text = data.isp
                            findViewById<TextView>(R.id.tvUserOrg).text = data.org
                            findViewById<TextView>(R.id.tv_full_api_url).text = data.fullUrl
                            findViewById<TextView>(R.id.tvUserScreenReso).text = data.resolution
                            // The numeric counts are turned into text so they can be shown in the
                            // TextViews.
                            findViewById<TextView>(R.id.tvUserTotalVisiter).text =
                                data.totalVisits.toString()
                            findViewById<TextView>(R.id.tvUserTotalChat).text =
                                data.totalChats.toString()
                            // "Last visited" comes from chatEndAt and the date field from
                            // chatStartedAt. Both are converted from serverChatUTCDateTimeFormat
                            // into displayDateFormatOffline.
                            findViewById<TextView>(R.id.tvLastVisited).text =
                                AppUtils.convertDateFormat(
                                    data.chatEndAt, AppUtils.serverChatUTCDateTimeFormat,
                                    AppUtils.displayDateFormatOffline
                                )
                            findViewById<TextView>(R.id.tvDate).text =
                                AppUtils.convertDateFormat(
                                    data.chatStartedAt,
                                    AppUtils.serverChatUTCDateTimeFormat,
                                    AppUtils.displayDateFormatOffline
                                )

                            // Initials from the first one or two words of the name
                            val name = data.name!!
                            // A blank name leaves tvUserName with whatever text the layout gave
                            // it.
                            if (name.isNotBlank()) {
                                // The name is trimmed first, so splitting on whitespace never
                                // gives an empty first word and nameSplit[0][0] always exists. For
                                // example, "  ann marie smith" becomes ["ann","marie","smith"] and
                                // then "AM", while "bob" gives "B".
                                val nameSplit = name.trim().split("\\s+".toRegex())
                                    .dropLastWhile { it.isEmpty() }.toTypedArray()
                                var initials = ""
                                if (nameSplit.size > 1) {
                                    initials += nameSplit[0][0].uppercaseChar()
                                    initials += nameSplit[1][0].uppercaseChar()
                                } else {
                                    initials += nameSplit[0][0].uppercaseChar()
                                }
                                // This view shows the initials, not the full name.
                                findViewById<TextView>(R.id.tvUserName).text = initials
                            }

                        }

                    }

                } catch (e: java.lang.Exception) {
                    // Any parse or view error is printed and the screen keeps the text it had
                    // before.
                    e.printStackTrace()
                }
            }
        })

    }
    private fun setListener() {
        // This activity handles the close icon's clicks through its own onClick.
        findViewById<ImageView>(R.id.ivClose).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v!!.id) {

            // The close icon leaves through the normal back navigation.
            R.id.ivClose -> onBackPressed()
        }
    }


}
