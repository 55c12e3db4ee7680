/*
 * Shows a company's connected visitors in a RecyclerView and keeps that list current from socket
 * and local-broadcast events. On create it connects the shared AppSession socket if needed and
 * requests the listing with a visitorsListings emit. The ack fills arrConnectedVisitorList, which
 * is the list the adapter is first built over. While the screen is resumed, visitor_online and
 * visitor_offline broadcasts add and remove entries. For an agent whose status is zero, a
 * visitorChattingQueueLeft socket listener also removes visitors until onDestroy detaches it. The
 * filter icon hands the list to FilterActivity, its returned selections rebuild the adapter over a
 * filtered copy, and choosing a visitor emits inviteVisitor and opens ChatActivity once the server
 * answers.
 */
package com.taltadex.drdsh.activity

import android.app.Activity
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.github.nkzawa.emitter.Emitter
import com.github.nkzawa.socketio.client.Ack
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.taltadex.drdsh.R
import com.taltadex.drdsh.adapter.ConnectedVisitorAdapter
import com.taltadex.drdsh.model.Agent
import com.taltadex.drdsh.model.DrdshUser
import com.taltadex.drdsh.models.Filter
import com.taltadex.drdsh.utils.AppPreferences
import com.taltadex.drdsh.utils.AppSession
import com.taltadex.drdsh.utils.AppUtils
import com.taltadex.drdsh.utils.MyApplication
import org.json.JSONException
import org.json.JSONObject
import java.util.Calendar
import java.util.Date

/**
 * The activity is its own View.OnClickListener, so the close icon and the filter icon are both
 * handled in onClick.
 */
class VisitorListActivity : LocalizeActivity() ,View.OnClickListener {
    lateinit var mVisitorAdapter : ConnectedVisitorAdapter
    var currActivity: Activity = this
    /**
     * Master list of visitors. The listing ack, the broadcasts and the queue-left listener all
     * change it in place, so the adapter built over it in addRecyclerView sees each change after a
     * notifyDataSetChanged.
     */
    var arrConnectedVisitorList = ArrayList<DrdshUser>()
    /**
     * Visitors that match the last filter result. It is cleared and rebuilt from
     * arrConnectedVisitorList each time a result arrives.
     */
    private var arrConnectedFilterList = ArrayList<DrdshUser>()
    private var arrSelectedFilter = ArrayList<Filter>()
    private var dialog: Dialog? = null
    /**
     * Initialised when the activity object is constructed, before onCreate runs; the !! makes
     * construction throw if no user details are stored in AppPreferences.
     */
    private var agent: Agent = AppPreferences.getInstance(currActivity).userDetails!!

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_visitor_list)
        getIntentData()
        setListener()
        addRecyclerView()
        // The socket lives in AppSession and must already exist here, since the !! throws on null.
        // Connecting here comes before the visitorsListings emit that follows.
        if (!AppSession.mSocket!!.connected()) {
            AppSession.mSocket!!.connect()
        }
        isVisitorsListingsEmitter()
    }

    /**
     * The title always shows the count. Zero switches to the empty-state views, and any other
     * value hides them and shows the list.
     */
    private fun setNoOfVisitor(size: Int) {
        if (size != 0) {
            findViewById<TextView>(R.id.tvDialogVisitorTittle).text = size.toString()
            findViewById<RecyclerView>(R.id.rvConnectedVisitorDialog).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.llNoVisitorFound).visibility = View.GONE
            findViewById<TextView>(R.id.tvNoVisitorUser).visibility = View.GONE
            findViewById<TextView>(R.id.tvNoVisitorUser_heading).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.tvDialogVisitorTittle).text = size.toString()
            findViewById<LinearLayout>(R.id.llNoVisitorFound).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvNoVisitorUser).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvNoVisitorUser_heading).visibility = View.VISIBLE
        }
    }

    private fun setListener() {
        findViewById<ImageView>(R.id.ivVisitorCancel).setOnClickListener(this)
        findViewById<ImageView>(R.id.ivFilter).setOnClickListener(this)
    }

    private fun getIntentData() {
        val arrayUserListing =
            intent.getSerializableExtra("arrayUserListing") as ArrayList<DrdshUser>
    }

    override fun onClick(v: View?) {
        // The !! throws if onClick is called with a null view.
        when (v!!.id) {
            R.id.ivFilter -> {
                // FilterActivity is opened only when there is something to filter; an empty list
                // shows a toast instead.
                if (arrConnectedVisitorList.isNotEmpty()) {
                    FilterActivity.open(
                        currActivity,
                        arrConnectedVisitorList
                    )
                }
                else {
                    AppUtils.showToast(
                        currActivity,
                        currActivity.getString(R.string.there_is_no_visitor_available),
                        true
                    )
                }
            }
            R.id.ivVisitorCancel -> {
                onBackPressed()
            }
        }
    }

    private fun isVisitorsListingsEmitter() {
        val user = AppPreferences.getInstance(MyApplication.instance).userDetails
        if (user != null) {
            val jsonObject = JSONObject()
            jsonObject.put("device", AppSession.deviceType)
            jsonObject.put("locale", AppSession.locale)
            jsonObject.put("company_id", user.companyId)
            // The request carries device type, locale and the stored user's company_id. Nothing is
            // sent when no user details are stored.
            AppSession.mSocket!!.emit("visitorsListings", jsonObject, Ack { args ->
                // the visitor list arrives as the second ack argument
                val arrVisitorListingJSONString = if (args.size > 1) {
                    args[1]?.toString()
                } else {
                    null
                }
                try {
                    // A missing or blank second ack argument leaves the current list and views
                    // untouched.
                    if (!arrVisitorListingJSONString.isNullOrBlank()) {
                        val type = object : TypeToken<ArrayList<DrdshUser?>?>() {}.type
                        val arrVisitorListing: ArrayList<DrdshUser> = Gson().fromJson(arrVisitorListingJSONString, type)
                        // The ack callback is not the main thread, so the list change and view
                        // updates are posted to the UI thread, where the adapter reads the list.
                        runOnUiThread {
                            if (arrVisitorListing.size > 0) {
                                findViewById<RelativeLayout>(R.id.RlMain).visibility=View.VISIBLE
                                findViewById<RecyclerView>(R.id.rvConnectedVisitorDialog).visibility=View.VISIBLE
                                findViewById<LinearLayout>(R.id.llNoVisitorFound).visibility=View.GONE
                                // Clearing and refilling keeps the same list object that the
                                // adapter was built over, rather than replacing it.
                                arrConnectedVisitorList.clear()
                                arrConnectedVisitorList.addAll(arrVisitorListing)
                                mVisitorAdapter.notifyDataSetChanged()
                                findViewById<TextView>(R.id.tvDialogVisitorTittle).text = arrConnectedVisitorList.size.toString()
                            } else {
                                // An empty listing still clears the old entries, sets the title to
                                // 0 and swaps the RecyclerView for the empty-state message.
                                arrConnectedVisitorList.clear()
                                mVisitorAdapter.notifyDataSetChanged()
                                findViewById<TextView>(R.id.tvDialogVisitorTittle).text = arrConnectedVisitorList.size.toString()
                                findViewById<LinearLayout>(R.id.llNoVisitorFound).visibility=View.VISIBLE
                                findViewById<RecyclerView>(R.id.rvConnectedVisitorDialog).visibility=View.GONE
                                findViewById<TextView>(R.id.tvNoVisitorUser).text =
                                    getString(R.string.no_visitor_on_your_website)
                            }
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            })
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful result from the filter screen that carries data is handled; a
        // cancelled or unrelated result leaves the list as it is.
        if (requestCode == FilterActivity.FILTER_REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null){
            arrSelectedFilter.clear()
            arrSelectedFilter = data.getSerializableExtra("arrSelectedFilter") as ArrayList<Filter>
            // The selected filters are split by their type string. Only the types duration,
            // country, full_url and visitor_subject are acted on below.
            val visitorFilteredDuration = arrSelectedFilter.filter {it.type == "duration" }
            val visitorFilteredtCountry =arrSelectedFilter.filter { it.type == "country" }
            val visitorFilteredFullUrl =arrSelectedFilter.filter { it.type == "full_url" }
            val visitorFilteredSubject = arrSelectedFilter.filter { it.type == "visitor_subject" }


           arrConnectedFilterList.clear()
           // The else-if chain applies one filter type only, in the order duration, country,
           // full_url, subject. For example, with a country filter and a subject filter both
           // selected, only the country filter is used.
           if (visitorFilteredDuration.isNotEmpty()) {
               for (durationFilter in visitorFilteredDuration) {
                   // Each duration filter scans the whole visitor list, so a visitor is added once
                   // for every duration filter whose window contains it.
                   for (visitor in arrConnectedVisitorList) {
                       // isActiveChangeAt is parsed with the server's UTC format to get the time
                       // of the change in epoch millis.
                       val date: Date = AppUtils.serverChatUTCDateTimeFormat.parse(visitor.isActiveChangeAt)
                       val changedAtMillis = date.time
                       val durationMin = durationFilter.minutes!!.toLong()
                       // This is the time elapsed since the change. For minutes "10" the window is
                       // 300000..600000 ms: a visitor who changed 7 minutes ago (420000 ms) is
                       // kept, and one who changed 12 minutes ago (720000 ms) is not.
                       val millis = Calendar.getInstance().time.time - changedAtMillis

                       Log.d("currentTime",""+millis)
                       // in this range: minutes is its upper bound, and it is five minutes wide
                       if (millis in (durationMin - 5) * 60000..durationMin * 60000) arrConnectedFilterList.add(visitor)
                   }
               }
           }
            else if (visitorFilteredtCountry.isNotEmpty()) {
               for (filter:Filter in visitorFilteredtCountry) {
                   for (visitorUser :DrdshUser in arrConnectedVisitorList ) {
                      // Country, URL and subject are compared by exact equality with the filter's
                      // field, so any visitor whose value differs is left out.
                      if (visitorUser.country == filter.country){
                           arrConnectedFilterList.add(visitorUser)
                           // From here on, mVisitorAdapter is backed by arrConnectedFilterList, which
                           // holds only the matching visitors.
                           findViewById<RecyclerView>(R.id.rvConnectedVisitorDialog).layoutManager = LinearLayoutManager(currActivity)
                           mVisitorAdapter =
                               ConnectedVisitorAdapter(currActivity, arrConnectedFilterList)
                           findViewById<RecyclerView>(R.id.rvConnectedVisitorDialog).adapter =
                               mVisitorAdapter

                      }
                   }
               }
           }
            else if (visitorFilteredFullUrl.isNotEmpty()) {
               for (filter:Filter in visitorFilteredFullUrl) {
                   for (visitorUser :DrdshUser in arrConnectedVisitorList ) {
                       // The URL match is exact; a visitor on another path of the same site is not
                       // included.
                       if (visitorUser.fullUrl == filter.full_url){
                           arrConnectedFilterList.add(visitorUser)
                           findViewById<RecyclerView>(R.id.rvConnectedVisitorDialog).layoutManager = LinearLayoutManager(currActivity)
                           mVisitorAdapter =
                               ConnectedVisitorAdapter(currActivity, arrConnectedFilterList)
                           findViewById<RecyclerView>(R.id.rvConnectedVisitorDialog).adapter =
                               mVisitorAdapter

                       }
                   }
               }
           }
            else if (visitorFilteredSubject.isNotEmpty()) {
               for (filter:Filter in visitorFilteredSubject) {
                   for (visitorUser :DrdshUser in arrConnectedVisitorList ) {
                       // The subject comparison works the same way as the country and URL
                       // branches, with the same adapter rebuild on each match.
                       if (visitorUser.visitorSubject == filter.visitor_subject){
                           arrConnectedFilterList.add(visitorUser)
                           findViewById<RecyclerView>(R.id.rvConnectedVisitorDialog).layoutManager = LinearLayoutManager(currActivity)
                           mVisitorAdapter =
                               ConnectedVisitorAdapter(currActivity, arrConnectedFilterList)
                           findViewById<RecyclerView>(R.id.rvConnectedVisitorDialog).adapter =
                               mVisitorAdapter

                       }
                   }
               }
           }
            // only the matching visitors show, none when nothing matches; with no filter, all
            mVisitorAdapter = ConnectedVisitorAdapter(currActivity, if (arrSelectedFilter.isEmpty()) arrConnectedVisitorList else arrConnectedFilterList)
            findViewById<RecyclerView>(R.id.rvConnectedVisitorDialog).adapter = mVisitorAdapter

        }
    }

    override fun onResume() {
        super.onResume()
        setSocketListeners()
        // These action strings must match the ones the broadcaster sends. The receiver below acts
        // only on these two.
        val localBroadcastManager = IntentFilter()
        localBroadcastManager.addAction("visitor_online")
        localBroadcastManager.addAction("visitor_offline")
        // The receiver is registered here and removed in onPause, so visitor_online and
        // visitor_offline broadcasts update the list only while this screen is in the foreground.
        LocalBroadcastManager.getInstance(MyApplication.appContext)
            .registerReceiver(receiver, localBroadcastManager)
    }

    override fun onPause() {
        super.onPause()
        LocalBroadcastManager.getInstance(MyApplication.appContext)
            .unregisterReceiver(receiver)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unlike the broadcast receiver, the socket listener stays attached through onPause and is
        // removed only here.
        AppSession.mSocket?.off("visitorChattingQueueLeft", visitorChattingQueueLeft)
    }

    private fun setSocketListeners() {
        val user = AppPreferences.getInstance(currActivity).userDetails
        // Throws if no user details are stored.
        val agentStatus = user!!.agentStatus
        // The queue-left listener is attached only for an agent whose status is zero. For any
        // other status, or without a socket, no socket listener is added.
        if (AppSession.mSocket != null && agentStatus != null && agentStatus.toInt() == 0) {
            // The socket is shared through AppSession: this screen's listener is on it once however
            // often onResume runs, and onDestroy takes it off.
            AppSession.mSocket!!.off("visitorChattingQueueLeft", visitorChattingQueueLeft)
            AppSession.mSocket!!.on(
                "visitorChattingQueueLeft",
                visitorChattingQueueLeft
            )
        }
    }

    /**
     * Removes a visitor when the server reports they left the chatting queue. The payload is the
     * first argument, a JSON object with the visitor's id under dc_vid.
     */
    private var visitorChattingQueueLeft =
        Emitter.Listener { args ->
            currActivity.runOnUiThread {
                try {
                    val response = if (args.isNotEmpty()) args[0]?.toString() else null
                    if (response != null) {
                        Log.e("QueueLeft", response)
                        val responseJson = JSONObject(response)
                        // getString throws when dc_vid is absent; the catch below logs that and
                        // leaves the list unchanged.
                        val vid = responseJson.getString("dc_vid")
                        // The loop iterates over a snapshot copy, so removing from
                        // arrConnectedVisitorList inside it does not disturb the iteration.
                        for (visitorChatWrapper in arrConnectedVisitorList.toList()) {
                            if (visitorChatWrapper.id == vid) {
                                arrConnectedVisitorList.remove(visitorChatWrapper)
                                setNoOfVisitor(arrConnectedVisitorList.size)
                                mVisitorAdapter.notifyDataSetChanged()
                            }
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

    private fun addRecyclerView() {
        findViewById<RecyclerView>(R.id.rvConnectedVisitorDialog).layoutManager = LinearLayoutManager(currActivity)
        mVisitorAdapter =
            ConnectedVisitorAdapter(currActivity, arrConnectedVisitorList)
        findViewById<RecyclerView>(R.id.rvConnectedVisitorDialog).adapter =
            mVisitorAdapter
    }

    /**
     * Handles in-app broadcasts that carry a DrdshUser under the "chat" extra. Any exception, such
     * as a missing or mistyped extra, is caught and only printed.
     */
    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            try {
                when (intent.action) {
                    "visitor_online" -> {
                        // The cast throws if the extra is missing or is not a DrdshUser; the outer
                        // catch absorbs it.
                        val visitorInfo =
                            intent.getSerializableExtra("chat") as DrdshUser
                                // A visitor already listed (connected again) is not added twice.
                                if (arrConnectedVisitorList.none { it.id == visitorInfo.id }) {
                                    arrConnectedVisitorList.add(visitorInfo)
                                }
                                setNoOfVisitor(arrConnectedVisitorList.size)
                                mVisitorAdapter.notifyDataSetChanged()
                    }
                    "visitor_offline" -> {
                        val visitorInfo =
                            intent.getSerializableExtra("chat") as DrdshUser
                        for (mWrapper in arrConnectedVisitorList) {
                            // An offline event is matched on the nested vd._id of the broadcast
                            // visitor, not on its own id. A null vd throws here, and the exception
                            // is caught below.
                            if (mWrapper.id == visitorInfo.vd!!._id) {
                                arrConnectedVisitorList.remove(mWrapper)
                                setNoOfVisitor(arrConnectedVisitorList.size)
                                mVisitorAdapter.notifyDataSetChanged()
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    companion object {
        /**
         * Starts this screen with the given list attached as a serializable extra under
         * arrayUserListing.
         */
        fun open(
            currActivity: Activity,
            arrayUserListing: ArrayList<DrdshUser>
        ) {
            val intent = Intent(currActivity, VisitorListActivity::class.java)
            intent.putExtra("arrayUserListing", arrayUserListing)
            currActivity.startActivity(intent)
        }
    }

     /**
      * Starts a chat invite for the chosen visitor. The adapter position is accepted but not used.
      */
     fun chatWithVisitor(
         model: DrdshUser,
        adapterPosition: Int
    ) {
        inviteVisitorEmitter(model)
    }

    private fun inviteVisitorEmitter(
        model: DrdshUser
    ) {
        val user = AppPreferences.getInstance(MyApplication.instance).userDetails
        if (user != null) {
            val jsonObject = JSONObject()
            jsonObject.put("device", AppSession.deviceType)
            jsonObject.put("locale", AppSession.locale)
            jsonObject.put("vid", model.id)
            jsonObject.put("agent_id", user.id)
            jsonObject.put("greeting_message", "Welcome Message")
            // The invite names the visitor by vid and the agent by the stored user's id, with a
            // fixed greeting text. Nothing is emitted when no user details are stored.
            AppSession.mSocket!!.emit("inviteVisitor", jsonObject, Ack { args ->
                val getResponse = if (args.isNotEmpty()) {
                    args[0]?.toString()
                } else {
                    null
                }
                try {
                    // Any non-null first ack argument counts as success; its content is not
                    // inspected before opening the chat.
                    if (getResponse != null) {
                        val intent = Intent(currActivity, ChatActivity::class.java)
                        intent.putExtra("currDrdshUser", model)
                        // With FLAG_ACTIVITY_CLEAR_TOP, an existing ChatActivity in the task is
                        // brought forward and the activities above it are closed, rather than
                        // stacking a second chat screen.
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                        currActivity.startActivity(intent)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            })
        }
    }
}
