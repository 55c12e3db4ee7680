/*
 * Shows one incoming visitor chat request and lets the agent either accept it over the socket or
 * ban the visitor's IP through the REST API. The request arrives as a serialized DrdshUser in the
 * fragment arguments set by create. It is read into newDrdshUser when the view is created and
 * again on each resume, and its name or IP fills the header. Accepting emits
 * acceptVisitorChatRequest, and the acknowledgement hands the result to HomeActivity and removes
 * this request. Banning collects a non-blank reason in a dialog, posts it, and passes the returned
 * blocked record to HomeActivity.
 */
package com.taltadex.drdsh.fragment

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.github.nkzawa.socketio.client.Ack
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.taltadex.drdsh.R
import com.taltadex.drdsh.activity.HomeActivity
import com.taltadex.drdsh.model.DrdshUser
import com.taltadex.drdsh.models.BlockedUser
import com.taltadex.drdsh.netUtils.APIClient
import com.taltadex.drdsh.netUtils.ApiUtils
import com.taltadex.drdsh.netUtils.RetrofitResponse
import com.taltadex.drdsh.utils.AppPreferences
import com.taltadex.drdsh.utils.AppSession
import com.taltadex.drdsh.utils.MyApplication
import org.json.JSONObject

class NewRequestFragment : Fragment(), View.OnClickListener {
    private lateinit var rootView: View
    /**
     * Starts as an empty DrdshUser and is replaced by the argument copy in getIntent. The dialog
     * IP, the ban call, the accept payload and the removal key all read from it.
     */
    var newDrdshUser = DrdshUser()
    /**
     * Set in onCreateView before any click or network callback can use it; callbacks check it is a
     * HomeActivity before casting.
     */
    lateinit var currActivity: Activity

    companion object {

        /**
         * Stores the request under the key "request", the same key getIntent reads; a fragment
         * created without this argument fails the non-null assertion in getIntent.
         */
        fun create(request: DrdshUser): NewRequestFragment {
            val fragment = NewRequestFragment()
            fragment.arguments = Bundle().apply {
                putSerializable("request", request)
            }
            return fragment
        }
    }
    /**
     * if agent wants to accept user request and work with visitor he will click on accept button
     * if agent wants to ban the user who is all ready connected with him then he will click on
     * ban button
     */
    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_new_request, container, false)
        // Throws if the fragment is not attached when its view is created.
        currActivity = activity!!
        // Must run after inflation because getIntent writes into rootView's text views.
        getIntent()
        setListener()

        // Reconnects the shared socket only when one exists and is disconnected, so a later accept
        // can emit; with no socket nothing happens here and accept clicks are ignored.
        if (AppSession.mSocket != null && !AppSession?.mSocket?.connected()!!) {
            AppSession?.mSocket?.connect()
        }
        return rootView

    }


    /**
     * set user details(name,IP,country) to UI.
     * request is serializable java object use to serialize the object in java
     */
    private fun getIntent() {
        // The cast throws if the argument is missing or of another type.
        newDrdshUser = arguments!!.getSerializable("request") as DrdshUser
        // A null name also takes this branch, since null differs from the empty string; only an
        // empty name falls back to showing the IP address, and the country is shown either way.
        if (newDrdshUser.name != "") {
            rootView.findViewById<TextView>(R.id.request).text = newDrdshUser.name
            rootView.findViewById<TextView>(R.id.tvUserCountryName).text = newDrdshUser.country
        } else {
            rootView.findViewById<TextView>(R.id.request).text = newDrdshUser.ipAddress
            rootView.findViewById<TextView>(R.id.tvUserCountryName).text = newDrdshUser.country
        }
    }

    private fun setListener() {
        rootView.findViewById<LinearLayout>(R.id.llAccept).setOnClickListener(this)
        rootView.findViewById<LinearLayout>(R.id.llBanUser).setOnClickListener(this)
    }

    /**
     * If agent wants to ban user who is working with him then use this service and bann's IP
     * to block unnecessary users
     * @param ip is IP address of connected user
     * @param comment reason given by the agent for the ban
     */
    private fun banIpService(ip: String, comment: String) {
        // Sends the IP, the agent's reason and the session's device id and type as the request
        // parameters.
        val call = APIClient.client.blockedIp(
            ApiUtils.blockedIpPram(
                ip, comment, AppSession.deviceId, AppSession.deviceType
            )
        )
        // A null response does nothing; a missing "data" key or a Gson failure throws, is caught
        // and printed, and leaves the activity unchanged.
        APIClient.getResponse(call, currActivity, null, true, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (response != null) {
                    try {
                        val jsonObject = JSONObject(response)
                        val dataObject = jsonObject.getJSONObject("data")

                        if (dataObject != null) {
                            val typeBannedUserIP = object : TypeToken<BlockedUser>() {}.type
                            var bannedUser: BlockedUser? = Gson().fromJson(
                                    dataObject.toString(), typeBannedUserIP
                            )

                            if (bannedUser != null) {
                                // Only a HomeActivity host is told about the ban; any other host
                                // gets no update.
                                if (currActivity is HomeActivity) {
                                    (currActivity as HomeActivity).removeBanUser(bannedUser)
                                }
                            }
                        }

                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                    }
                }
            }

        })
    }

    override fun onClick(view: View?) {
        // Routes the click by view id, so only the two views registered in setListener reach a
        // branch.
        when (view!!.id) {
            // Without a socket the accept click is silently ignored.
            R.id.llAccept ->
                if (AppSession.mSocket != null) {
                    acceptNewUserRequest()
                }


            R.id.llBanUser -> openBanDialog()
        }
    }


    override fun onDestroy() {
        super.onDestroy()

    }

    /**
     * if agent want to ban user then he/she will write a reason(name/Spam) on dialog and
     * submit:)
     */
    private fun openBanDialog() {

        val dialogBuilder = AlertDialog.Builder(currActivity)
        // Inflated without a parent, so its size comes from the window layout set below.
        val alertLayout = currActivity.layoutInflater.inflate(R.layout.dialog_block_user_layout, null)
        dialogBuilder.setView(alertLayout)
        dialogBuilder.setCancelable(true)
        // show creates the dialog window, which must exist before window is read further down.
        val statuDialog = dialogBuilder.show()
        alertLayout.findViewById<TextView>(R.id.iPAddress).text =
            resources.getString(R.string.ip_address) + " : " + newDrdshUser.ipAddress
        alertLayout.findViewById<TextView>(R.id.btnSubmit).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val comment = alertLayout.findViewById<EditText>(R.id.edtComment).text.toString()
                // A whitespace-only reason counts as blank: the dialog stays open and a toast is
                // shown. Otherwise the dialog closes before the ban request is sent.
                if (!comment.isBlank()) {
                    statuDialog.dismiss()
                    banIpService(newDrdshUser.ipAddress.toString(), comment)
                } else {
                    Toast.makeText(
                        currActivity,
                        getString(R.string.comment_cant_be_blank),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        })
        // The cancel icon only closes the dialog; no request is made.
        alertLayout.findViewById<ImageView>(R.id.ivCancel).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                statuDialog.dismiss()
            }

        })
        // A full-size transparent window lets the custom layout draw its own background, centred
        // on screen.
        statuDialog.window!!.let {
            it.setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
            it.setGravity(Gravity.CENTER)
            it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }

        statuDialog.show()
    }

    override fun onResume() {
        super.onResume()
       // Rereads the unchanged arguments and refreshes the header each time the fragment resumes.
       getIntent()
    }

    /**
     * If agent is willing to work with the visitor then he/she will click on accept button
     * and start communicating with each other
     */
    private fun acceptNewUserRequest() {
        // If no agent profile is stored, nothing is emitted and the click has no effect.
        val agentDetails = AppPreferences.getInstance(MyApplication.instance).userDetails

        println("THE ID OF AGENT :: " + agentDetails?.id)

        println("THE ID OF CUSTOMER :: " + newDrdshUser.id)

        if (agentDetails != null) {
            val jsonObject = JSONObject()
            // The payload pairs the visitor's message id and id with the agent's account, id and
            // name, so the server can link the two.
            jsonObject.put("mid", newDrdshUser.visitorMessageId)
            jsonObject.put("vid", newDrdshUser.id)
            jsonObject.put("account_id", agentDetails.accountId)
            jsonObject.put("agent_id", agentDetails.id)
            jsonObject.put("image", "")
            jsonObject.put("name", agentDetails.name)
            jsonObject.put("visitor_name", newDrdshUser.name)
            // Replaces every placeholder with the visitor name; for example, a greeting "Hello
            // {{USER}}" with the visitor name "Guest" becomes "Hello Guest". A null name throws
            // here, but only when the placeholder is present.
            if (agentDetails.greetingMessage?.contains("{{USER}}") == true) {
                jsonObject.put(
                    "greeting_message",
                    agentDetails.greetingMessage?.replace("{{USER}}", newDrdshUser.name!!)
                )
            } else {
                jsonObject.put("greeting_message", agentDetails.greetingMessage)
            }


            // The acknowledgement arrives off the main thread, so its handling is posted to the UI
            // thread before touching the activity.
            AppSession.mSocket?.emit(
                "acceptVisitorChatRequest", jsonObject, object : Ack {
                    override fun call(vararg args: Any?) {
                        currActivity.runOnUiThread({
                            // The first acknowledgement argument is the status as text; only "200"
                            // counts as accepted.
                            val acceptVisitorChatRequest = if (args.isNotEmpty() && args[0] != null) {
                                args[0].toString()
                            } else {
                                null
                            }
                            if (acceptVisitorChatRequest == "200") {
                                // On success the second argument holds the accepted visitor as
                                // JSON. It is parsed into a DrdshUser and handed to
                                // setAcceptedUser, then the request is removed by the original
                                // visitor id.
                                val drdshUserArray = args[1]?.toString()
                                if (drdshUserArray != null) {
                                    try {
                                        val drdshUser = Gson().fromJson(drdshUserArray, DrdshUser::class.java)
                                        if (drdshUser != null) {
                                            println("STATUS :: 200")
                                            if (currActivity is HomeActivity) {
                                                (currActivity as HomeActivity).setAcceptedUser(drdshUser)
                                                newDrdshUser.id?.let { (currActivity as HomeActivity).removeFragment(it) }
                                            }
                                        }
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }
                                }
                            } else {
                                // Any other status, including a missing one, removes the request
                                // from HomeActivity without accepting it.
                                println("STATUS :: 422")
                                if (currActivity is HomeActivity) {
                                    newDrdshUser.id?.let { (currActivity as HomeActivity).removeFragment(it) }
                                }

                            }
                        })
                    }

                })
        }
    }

}
