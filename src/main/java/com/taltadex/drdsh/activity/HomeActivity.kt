/*
 * Runs the agent's home screen: a list of chats already connected to the agent, a swipeable pager
 * of incoming chat requests, and dialogs for status, the side menu, logout and app updates. Server
 * work goes over the shared socket held in AppSession. Most requests are emits whose reply goes to
 * an Ack object given this activity, and pushed events reach listener objects that onResume
 * registers and onDestroy removes. Those handlers and the methods here share arrayNewRequest,
 * arrayUserListing, newDrdshUser and AppSession's lists. A status change or a language switch
 * saves the choice and reopens the screen through open, so onCreate builds it again from stored
 * preferences.
 */
package com.taltadex.drdsh.activity

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager

import com.bumptech.glide.Glide
import com.github.nkzawa.emitter.Emitter
import com.github.nkzawa.socketio.client.Ack
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.taltadex.drdsh.R
import com.taltadex.drdsh.Services.SocketService
import com.taltadex.drdsh.adapter.ConnectedUserAdapter
import com.taltadex.drdsh.adapter.ConnectedVisitorAdapter
import com.taltadex.drdsh.adapter.StatusAdapter
import com.taltadex.drdsh.adapter.ViewPagerAdapter
import com.taltadex.drdsh.content.DummyContent
import com.taltadex.drdsh.fragment.NewRequestFragment
import com.taltadex.drdsh.model.Agent
import com.taltadex.drdsh.model.DrdshUser
import com.taltadex.drdsh.models.BlockedUser
import com.taltadex.drdsh.models.CannedMessage
import com.taltadex.drdsh.models.Notifications
import com.taltadex.drdsh.models.Status
import com.taltadex.drdsh.netUtils.APIClient
import com.taltadex.drdsh.netUtils.ApiUtils
import com.taltadex.drdsh.netUtils.RetrofitResponse
import com.taltadex.drdsh.netUtils.WebConstant
import com.taltadex.drdsh.utils.AppPreferences
import com.taltadex.drdsh.utils.AppSession
import com.taltadex.drdsh.utils.AppUtility
import com.taltadex.drdsh.utils.Constant
import com.taltadex.drdsh.utils.Constants
import com.taltadex.drdsh.utils.MyApplication
import com.tbuonomo.viewpagerdotsindicator.DotsIndicator

import org.json.JSONArray
import org.json.JSONObject

import kotlin.system.exitProcess

/**
 * Implements View.OnClickListener itself, so setListener registers this one object for every
 * header button and onClick picks the action by view id.
 */
class HomeActivity : LocalizeDarkUtility(), View.OnClickListener {
    /**
     * The message id that isDeliveredToUserEmitter reports as delivered; set it before calling
     * that method, since it starts empty.
     */
    var deliveredMsgId = ""
    /**
     * Created in addRecycler over arrayUserListing. onResume calls notifyDataSetChanged on it, so
     * addRecycler must run in onCreate before the first onResume or the lateinit read throws.
     */
    lateinit var mAdapter: ConnectedUserAdapter
    private lateinit var adapter: ViewPagerAdapter
    /**
     * Chats connected to this agent, shown by mAdapter and passed to VisitorListActivity;
     * setAcceptedUser clears it in place rather than replacing it.
     */
    var arrayUserListing: ArrayList<DrdshUser> = arrayListOf()
    /**
     * Page index sent with the canned-message request; at 0 cannedMessageListing clears the old
     * list before adding the reply.
     */
    var page = 0
    /**
     * Index of the last request page, set by setupViewPager to arrayNewRequest.size - 1; the next
     * button stops moving once currPosition reaches it.
     */
    private var lastPosition = 0
    /**
     * Page last reported by onPageScrolled, compared with lastPosition before the next button
     * moves forward.
     */
    private var currPosition = 0
    var currActivity: Activity = this
    /**
     * Pending chat requests, one pager page each in list order. getIntentData puts a request from
     * the launching intent at index 0, and takeWaitingQueue appends queued ones after it.
     */
    var arrayNewRequest: ArrayList<DrdshUser> = arrayListOf()
    var arrConnectedVisitorList: ArrayList<DrdshUser> = arrayListOf()
    private var arrVisitorList: ArrayList<DrdshUser> = arrayListOf()
    /**
     * Current status code; stays -1 until setStatus maps a stored value from 0 to 3, and
     * setAgentStatus sets it again when the agent picks a status.
     */
    var agentStatus: Int = -1
    /**
     * The status bottom sheet built by showStatus(1). setAgentStatus dismisses it, so that method
     * may only run after the sheet has been shown, or the lateinit read throws.
     */
    lateinit var statuDialog: Dialog
    /**
     * Read while the activity object is being built; the !! throws when no agent details are
     * stored, so this screen needs a signed-in agent. changeAgentStatusService writes the new
     * status back through this object.
     */
    var agent: Agent = AppPreferences.getInstance(currActivity).userDetails!!
    private var mVisitorAdapter: ConnectedVisitorAdapter? = null
    private val REQUEST_CODE_UPDATE = 987
    /**
     * The request being opened or accepted. getIntentData fills it from the intent, and
     * acceptNewUserRequest sends its ids and name.
     */
    var newDrdshUser = DrdshUser()
    /**
     * Backing list for cannedMessageListing, published to AppSession.arrCannedMessage as this same
     * list object.
     */
    private var arrayCanned: ArrayList<CannedMessage> = arrayListOf()
    /**
     * Copies of the launching intent's string extras. getIntentData builds newDrdshUser from them
     * only when visitorMessageId is present.
     */
    var visitorMessageId: String? = ""
    var id: String? = ""
    var name: String? = ""
    var email: String? = ""
    var ip_address: String? = ""
    var country: String? = ""
    var company_id: String? = ""
    var browser: String? = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        findViewById<TextView>(R.id.tvTitle).text = getString(R.string.conversations)
        setListener()

        // getIntentData may add a request and build the pager, so it runs before the empty check
        // below that hides the request card.
        getIntentData()

        // addRecycler must come before onResume, which calls mAdapter.
        addRecycler()
        setStatus()
        // Nothing has filled arrayUserListing yet, so the screen starts with the no-chats message
        // until the connected-visitors reply fills the list.
        setNoOfVisitor(arrayUserListing.size)
        findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = false
        // Pull to refresh stops the spinner and reloads the open chats, as below.
        findViewById<SwipeRefreshLayout>(R.id.refresh).setOnRefreshListener {
            findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = false
            getAllUserConnectedWithAgent()
        }

        // The !! assumes AppSession already holds a socket. It may be disconnected here because
        // changeAgentStatusService disconnects it before reopening this screen.
        if (!AppSession.mSocket!!.connected()) {
            AppSession.mSocket!!.connect()
        }

        getAllUserConnectedWithAgent()
        // The socket service runs for the agent's session; logout stops it.
        startService(Intent(currActivity, SocketService::class.java))
        // Runs before takeWaitingQueue; if that method adds requests, setupViewPager shows the
        // card again.
        if (arrayNewRequest.isEmpty()) {
            Log.e("1", "test1")
            findViewById<CardView>(R.id.cvRecentRequest).visibility = View.GONE
            findViewById<LinearLayout>(R.id.llRecentRequest).visibility = View.GONE
        }
        // When Home is opened for one specific request, the extra is dropped and the waiting queue
        // is left for later; otherwise queued requests go into the pager now.
        if (intent.hasExtra("visitorMessageId")) {
            intent.removeExtra("visitorMessageId")
        } else {
            takeWaitingQueue()
        }

        // Asks the server for the app configuration with device, locale and base URL; the reply
        // goes to AppVersionCheckAck, which gets this activity.
        if (AppPreferences.getInstance(currActivity).userDetails != null) {
            val requestObject = JSONObject()
            requestObject.put("device", AppSession.deviceType)
            requestObject.put("locale", AppSession.locale)
            requestObject.put("BASE_URL", WebConstant.BASE_URL)
            AppSession.mSocket!!.emit("getAppConfig", requestObject, AppVersionCheckAck(this))
        }
        // the canned messages for the chat screen's templates
        cannedMessageListing()
    }

    /**
     * Takes the queued requests that VisitorQueueAck left in AppSession, here and whenever the
     * queue arrives while Home is open; a request already listed is not added again.
     */
    fun takeWaitingQueue() {
        if (AppSession.userWaitingQueueList.isNotEmpty()) {
            arrayNewRequest.addAll(AppSession.userWaitingQueueList.filter { queued -> arrayNewRequest.none { it.id == queued.id } })
            Log.e("2", "test2")
            // Cleared after copying so the same queue is not taken twice. Example: queue ids A and
            // B while arrayNewRequest already holds B, so only A is appended.
            AppSession.userWaitingQueueList.clear()
            if (arrayNewRequest.isNotEmpty()) {
                Log.e("3", "test3")
                setupViewPager()
            }
        }
    }

    /**
     * Shows the update prompt only when updatedVersion is newer as a number than the installed
     * version name, differs from AppUtility.appVersion and is not empty. The work is posted to the
     * main looper, so callers on any thread get the dialog on the UI thread. A missing installed
     * version name makes the !! throw; the catch prints it and no dialog appears.
     */
    fun updateAppDialog(updatedVersion: String) {
        Handler(Looper.getMainLooper()).post {
            try {
                // Versions are compared as decimals, as AppVersionCheckAck does, so "2.0" is newer
                // than "1.41". A value that is not a number throws NumberFormatException; the
                // catch below then skips the dialog.
                val newVersion: Double = updatedVersion.toDouble()
                val currVersion: Double = AppUtility.getVersionName(this)!!.toDouble()
                if (newVersion > currVersion) {
                    if (AppUtility.appVersion != updatedVersion && updatedVersion.isNotEmpty()) {
                        val builder = Dialog(currActivity, R.style.BottomDialog)
                        val inflater = currActivity.layoutInflater
                        val dialogView = inflater.inflate(R.layout.dialog_update_app, null)
                        builder.setContentView(dialogView)
                        builder.setCancelable(true)

                        val btnYes = dialogView.findViewById<TextView>(R.id.btnYes)
                        val btnNo = dialogView.findViewById<TextView>(R.id.btnNo)
                        val tvUpdateTitle = dialogView.findViewById<TextView>(R.id.tvUpdateTitle)
                        val tvUpdateMsg = dialogView.findViewById<TextView>(R.id.tvUpdateMsg)
                        val tvVersion =
                            dialogView.findViewById<TextView>(R.id.tvVersion)

                        tvVersion.text = updatedVersion
                        // Opens the store through a market URI when Play services are available,
                        // else the store web page; this screen then finishes and the app starts
                        // again at SplashActivity.
                        btnYes.setOnClickListener {
                            if (AppUtility.isGooglePlayServicesAvailable(currActivity)) {
                                val intent = Intent(Intent.ACTION_VIEW)
                                intent.data = Uri.parse("market://details?id=" + currActivity.packageName)
                                currActivity.startActivity(intent)
                            } else {
                                val intent = Intent(Intent.ACTION_VIEW)
                                intent.data =
                                    Uri.parse("https://play.google.com/store/apps/details?id=" + currActivity.packageName)
                                currActivity.startActivity(intent)
                            }
                            builder.dismiss()
                            finish()
                            val splashIntent = Intent(currActivity, SplashActivity::class.java)
                            startActivity(splashIntent)
                        }
                        btnNo.setOnClickListener {
                            builder.dismiss()
                        }

                        // This later call overrides setCancelable(true) above, so back and outside
                        // taps do not close the prompt; only the two buttons do.
                        builder.setCancelable(false)
                        val window = builder.window!!
                        window.setLayout(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                        window.setGravity(Gravity.CENTER)
                        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                        builder.show()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }


    /**
     * Runs on every onResume. It reads the stored status, and this local shadows the agentStatus
     * field. Listeners are added only while that status is 0, which setStatus shows as online, so
     * an away, busy or offline agent gets no pushed events on this screen. The !! throws when no
     * agent details are stored.
     */
    private fun setSocketListeners() {
        val userDetails = AppPreferences.getInstance(currActivity).userDetails!!
        val agentStatus = userDetails.agentStatus

        if (AppSession.mSocket != null && agentStatus != null) {
            if (agentStatus == 0) {
                // The socket lives in AppSession and outlives this activity, and this method runs
                // on every onResume. Each of this screen's listeners is added once; onDestroy takes
                // them off again, so a reopened Home gets the events and the old one none.
                for ((event, listener) in socketListeners) {
                    if (!AppSession.mSocket!!.listeners(event).contains(listener)) {
                        AppSession.mSocket!!.on(event, listener)
                    }
                }

            }
        }


        // Called whatever the status, so the visitor listing is requested again each time Home
        // comes to the front.
        isVisitorsListingsEmitter()


    }

    /**
     * Handles two launch paths. With a Notifications extra for newChatRequest, only newDrdshUser
     * is set and the pager is left alone; any other event leaves newDrdshUser unchanged. Without
     * that extra, the plain string extras are copied into the fields.
     */
    private fun getIntentData() {
        val intent = intent
        if (intent.extras != null && intent.hasExtra("notification_data")) {
            val notifications = intent.getSerializableExtra("notification_data") as Notifications
            if (notifications.socketEvent.equals("newChatRequest")) {
                newDrdshUser = notifications.data as DrdshUser
                agent = AppPreferences.getInstance(currActivity).userDetails!!
            }
        } else {
            visitorMessageId = intent.getStringExtra("visitorMessageId")
            id = intent.getStringExtra("id")
            name = intent.getStringExtra("name")
            email = intent.getStringExtra("email")
            ip_address = intent.getStringExtra("ip_address")
            country = intent.getStringExtra("country")
            company_id = intent.getStringExtra("company_id")
            browser = intent.getStringExtra("browser")

            // Only a launch carrying visitorMessageId builds a request; the other extras can be
            // null and are copied as they are.
            if (visitorMessageId != null) {
                newDrdshUser.id = id
                newDrdshUser.visitorMessageId = visitorMessageId
                newDrdshUser.name = name
                newDrdshUser.email = email
                newDrdshUser.ipAddress = ip_address
                newDrdshUser.country = country
                newDrdshUser.companyId = company_id
                newDrdshUser.browser = browser
                agent = AppPreferences.getInstance(currActivity).userDetails!!
                if (!arrayNewRequest.contains(newDrdshUser)) {
                    arrayNewRequest.add(0, newDrdshUser)
                    Log.e("5", "test5")
                    findViewById<CardView>(R.id.cvRecentRequest).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.llRecentRequest).visibility = View.VISIBLE

                    setupViewPager()
                }
            }
        }
    }

    /**
     * Registers socket listeners, then copies unread counts from the stored per-user details onto
     * listed chats matched by id. Example: a listed chat with id X and a stored entry X with 4
     * unread shows 4, and a chat with no stored entry keeps its count. The chatNewRequest flag
     * reads "1" while Home is alive; onDestroy and onBackPressed set it to "0".
     */
    override fun onResume() {
        super.onResume()

        setSocketListeners()
        for (i in 0 until arrayUserListing.size) {
            for (storedUserObj in AppPreferences.getInstance(currActivity).currentUsersDetails) {
                if (arrayUserListing[i].id == storedUserObj.id) {
                    arrayUserListing[i].messageUnRead = storedUserObj.messageUnRead
                    break
                }
            }
        }

        AppPreferences.getInstance(currActivity).saveInPreference("chatNewRequest", "1")
        mAdapter.notifyDataSetChanged()
    }

    /**
     * Requests the visitors connected to this agent; AllUsersAck gets this activity for the reply.
     * Nothing is sent when no agent details are stored. Called from onCreate, pull to refresh and
     * setAcceptedUser.
     */
    private fun getAllUserConnectedWithAgent() {

        val userDetails = AppPreferences.getInstance(MyApplication.instance).userDetails
        if (userDetails != null) {
            val requestObject = JSONObject()
            requestObject.put("agent_id", userDetails.id)
            requestObject.put("device", AppSession.deviceType)
            requestObject.put("locale", AppSession.locale)
            AppSession.mSocket!!.emit("getConnectedWithAgentVisitors", requestObject, AllUsersAck(this))
        }
    }

    /**
     * Removes exactly the listener objects this instance added, leaving any others on the shared
     * socket. The safe call matters because callLogoutWebService can set AppSession.mSocket to
     * null before this runs.
     */
    override fun onDestroy() {
        super.onDestroy()
        AppPreferences.getInstance(currActivity).saveInPreference("chatNewRequest", "0")
        for ((event, listener) in socketListeners) AppSession.mSocket?.off(event, listener)
    }

    /**
     * Reports the message in deliveredMsgId as delivered; the ack ignores the reply.
     */
    fun isDeliveredToUserEmitter() {
        val userDetails = AppPreferences.getInstance(MyApplication.instance).userDetails
        if (userDetails != null) {
            val requestObject = JSONObject()
            requestObject.put("device", AppSession.deviceType)
            requestObject.put("locale", AppSession.locale)
            requestObject.put("_id", deliveredMsgId)
            AppSession.mSocket!!.emit("isDelivered", requestObject, Ack {

            })
        }
    }

    private fun joinVisitorChatRoom() {
        val userDetails = AppPreferences.getInstance(MyApplication.instance).userDetails
        if (userDetails != null) {
            val requestObject = JSONObject()
            requestObject.put("visitor_id", AppSession.deviceType)
            requestObject.put("device", AppSession.deviceType)
            requestObject.put("locale", AppSession.locale)
            AppSession.mSocket!!.emit("joinVisitorChatRoom", requestObject, Ack {

            })
        }
    }

    /**
     * Asks for the company's visitor list by company_id; VisitorsListingsAck gets this activity
     * for the reply.
     */
    private fun isVisitorsListingsEmitter() {
        val userDetails = AppPreferences.getInstance(MyApplication.instance).userDetails
        if (userDetails != null) {
            val requestObject = JSONObject()
            requestObject.put("device", AppSession.deviceType)
            requestObject.put("locale", AppSession.locale)
            requestObject.put("company_id", userDetails.companyId)
            AppSession.mSocket!!.emit("visitorsListings", requestObject, VisitorsListingsAck(this))
        }
    }


    /**
     * Requests one conversation's history, keyed by the user's visitorMessageId sent as mid;
     * LoadHistoryOfUserAck gets both this activity and the user. setAcceptedUser calls this after
     * an accept.
     */
    fun loadHistoryOfUser(drdshUser: DrdshUser) {

        val userDetails = AppPreferences.getInstance(MyApplication.instance).userDetails
        if (userDetails != null) {
            val requestObject = JSONObject()
            requestObject.put("mid", drdshUser.visitorMessageId)
            requestObject.put("device", AppSession.deviceType)
            requestObject.put("locale", AppSession.locale)
            AppSession.mSocket!!.emit("visitorLoadChatHistory", requestObject, LoadHistoryOfUserAck(this, drdshUser))

        }
    }

    /**
     * Accepts the request held in newDrdshUser for the stored agent, so that field must point at
     * the chosen request before this is called. Nothing is sent without stored agent details. A
     * successful reply continues to setAcceptedUser and from there to loadHistoryOfUser.
     */
    fun acceptNewUserRequest() {
        val userDetails = AppPreferences.getInstance(MyApplication.instance).userDetails
        if (userDetails != null) {
            val requestObject = JSONObject()
            requestObject.put("device", AppSession.deviceType)
            requestObject.put("locale", AppSession.locale)
            requestObject.put("mid", newDrdshUser.visitorMessageId)
            requestObject.put("vid", newDrdshUser.id)
            requestObject.put("account_id", userDetails.accountId)
            requestObject.put("agent_id", userDetails.id)
            requestObject.put("image", "")
            requestObject.put("name", userDetails.name)
            requestObject.put("visitor_name", newDrdshUser.name)
            // Every {{USER}} is replaced with the visitor name, so "Hello {{USER}}" for a visitor
            // named "Guest" is sent as "Hello Guest". Without the placeholder the greeting goes as
            // stored; with it, a null name makes the !! throw.
            if (userDetails.greetingMessage?.contains("{{USER}}") == true) {
                var getMsg = userDetails.greetingMessage?.replace("{{USER}}", newDrdshUser.name!!)
                requestObject.put("greeting_message", getMsg)
            } else {
                requestObject.put("greeting_message", userDetails.greetingMessage)
            }

            AppSession.mSocket!!.emit("acceptVisitorChatRequest", requestObject, Ack {
                var reply: String? = null
                // the accepted visitor comes as the second ack argument
                val ack = if (it.size > 1) it[1] else null
                if (ack != null) {
                    reply = ack.toString()
                }
                // No second argument, or a reply equal to "request_not_found_in_queue", ends here
                // with nothing changed. Otherwise the reply is parsed as the accepted DrdshUser,
                // and a parse failure is only printed.
                if (reply != null && !reply.equals("request_not_found_in_queue")) {
                    try {
                        val mDrdshUser: DrdshUser? = Gson().fromJson(reply, DrdshUser::class.java)
                        if (mDrdshUser != null) {
                            if (currActivity is HomeActivity) {
                                (currActivity as HomeActivity).setAcceptedUser(mDrdshUser)
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            })
        }
    }

    fun setVisitorForOnlineOffline(visitorSize: Int){
        findViewById<TextView>(R.id.tvVisitors).text = visitorSize.toString()
    }

    /**
     * Toggles the empty state: a count of zero shows the no-ongoing-chats texts and the
     * customer-list button, and any other count hides all three views.
     */
    fun setNoOfVisitor(size: Int) {
        if (size != 0) {
            findViewById<LinearLayout>(R.id.llNoDataFound).visibility = View.GONE
            findViewById<TextView>(R.id.tvNoUser).visibility = View.GONE
            findViewById<TextView>(R.id.btnSeeCustomer_list).visibility = View.GONE
        } else {
            findViewById<LinearLayout>(R.id.llNoDataFound).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvNoUser).visibility = View.VISIBLE
            findViewById<TextView>(R.id.btnSeeCustomer_list).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvNoDataMsg).text = getString(R.string.no_ongoing_chats)
            findViewById<TextView>(R.id.tvNoUser).text = getString(R.string.no_ongoing_chat_description)
        }
    }

    private fun setListener() {
        findViewById<ImageView>(R.id.ivBtnBack).setOnClickListener(this)
        findViewById<ImageView>(R.id.ivBtnNext).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.UserInformation).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.llStatus).setOnClickListener(this)
        findViewById<ImageView>(R.id.ivHomeMenu).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.llVisitorList).setOnClickListener(this)
        findViewById<TextView>(R.id.btnSeeCustomer_list).setOnClickListener(this)
        findViewById<TextView>(R.id.btnChat_history).setOnClickListener(this)
    }

    /**
     * The adapter is built over arrayUserListing itself, so changes to that list appear after a
     * notify without a new adapter.
     */
    private fun addRecycler() {
        val mLayoutManager = LinearLayoutManager(currActivity)
        findViewById<RecyclerView>(R.id.recycler).layoutManager = mLayoutManager

        mAdapter = ConnectedUserAdapter(currActivity, arrayUserListing)
        findViewById<RecyclerView>(R.id.recycler).adapter = mAdapter
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            // Steps one page back whenever any request exists; ViewPager keeps the index within
            // its pages, so page 0 stays on 0.
            R.id.ivBtnBack -> {
                if (arrayNewRequest.size > 0) {
                    findViewById<ViewPager>(R.id.vpHome).currentItem =
                        findViewById<ViewPager>(R.id.vpHome).currentItem - 1
                }
            }
            R.id.btnChat_history -> {
                VisitorHomeListActivity.open(currActivity)
            }
            R.id.ivBtnNext -> {
                // Moves forward until the last page, lastPosition.
                if (currPosition != lastPosition) {
                    findViewById<ViewPager>(R.id.vpHome).currentItem =
                        findViewById<ViewPager>(R.id.vpHome).currentItem + 1
                }
            }

            R.id.btnSeeCustomer_list -> {
                VisitorListActivity.open(currActivity, arrayUserListing)
            }

            // Status row opens the status sheet (1) and the menu icon opens the side menu (2); the
            // logout confirmation (3) is reached from the menu.
            R.id.llStatus -> showStatus(1)

            R.id.ivHomeMenu -> showStatus(2)

            R.id.llVisitorList -> {
                VisitorListActivity.open(currActivity, arrayUserListing)
            }
        }
    }

    /**
     * Logs out on the server, then ends the session in order: stops SocketService, clears stored
     * details and token, finishes, empties both tokens, opens login, then disconnects and drops
     * the shared socket. A null response does nothing. A reply that is not a JSON object throws at
     * the parse, which is printed, and the agent stays signed in locally.
     */
    fun callLogoutWebService() {
        val e = APIClient.client.logout(ApiUtils.logout(AppSession.deviceId, AppSession.deviceType))
        APIClient.getResponse(e, currActivity, null, true, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (response != null) {

                    try {
                        // Parsed only to check that the reply is a JSON object; its contents are
                        // not read.
                        JSONObject(response)

                        stopService(Intent(currActivity, SocketService::class.java))

                        AppPreferences.getInstance(currActivity).clearUserDetails()
                        AppPreferences.getInstance(currActivity).clearUserToken()
                        currActivity.finish()
                        AppSession.userToken = ""
                        AppSession.token = ""

                        LoginActivity.open(currActivity)
                        // Disconnected and then nulled, so any later code that uses
                        // AppSession.mSocket!! needs a new socket to be set first.
                        AppSession.mSocket!!.disconnect()
                        AppSession.mSocket = null
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }

    /**
     * Wrapped in runOnUiThread so the view changes happen on the UI thread whatever thread the
     * accept ack uses. If the launching intent still carries visitorMessageId and requests are
     * pending, both chat lists are cleared, the request list is hidden and the connected list is
     * requested again. In every case the accepted user's history is requested next.
     */
    fun setAcceptedUser(acceptedUser: DrdshUser) {
        runOnUiThread {
            if (intent.hasExtra("visitorMessageId")) {
                intent.removeExtra("visitorMessageId")
                if (arrayNewRequest.isNotEmpty()) {
                    Log.e("10", "test10")
                    arrConnectedVisitorList.clear()
                    arrayUserListing.clear()
                    findViewById<LinearLayout>(R.id.llRecentRequest).visibility = View.GONE
                    getAllUserConnectedWithAgent()
                }
            }
            loadHistoryOfUser(acceptedUser)
        }
    }

    /**
     * Each listener object gets this activity and is created as the activity is built.
     * socketListeners must stay declared after them, because Kotlin runs property initializers top
     * to bottom and an earlier list would hold nulls.
     */
    private val newUserRequest: Emitter.Listener = NewUserRequestListener(this)
    private val maxWaitTimeExceeded: Emitter.Listener = MaxWaitTimeExceededListener(this)
    private val isDeliveredListener: Emitter.Listener = DeliveredListener(this)
    private val logoutAgentSessionEvent: Emitter.Listener = LogoutAgentSessionListener(this)
    private val visitorChattingQueueLeft: Emitter.Listener = VisitorChattingQueueLeftListener(this)
    private val visitorArrivedOnline: Emitter.Listener = VisitorArrivedOnlineListener(this)
    private val buildConversationUI: Emitter.Listener = BuildConversationUiListener(this)
    private val visitorGoesOffline: Emitter.Listener = VisitorGoesOfflineListener(this)
    private val chatSessionTerminatedWithAgent: Emitter.Listener = ChatTerminatedListener(this)
    private val visitorConnectedWithAgent: Emitter.Listener = VisitorConnectedWithAgentListener(this)
    private val connectedWithAgentVisitors: Emitter.Listener = ConnectedVisitorsListener(this)
    private val visitorSendNewMessage: Emitter.Listener = VisitorSendNewMessageListener(this)
    /**
     * The single table of event names and listeners that both setSocketListeners and onDestroy
     * walk, so an event added here is registered and removed together.
     */
    private val socketListeners = listOf(
            "newChatRequest" to newUserRequest,
            "visitorConnectedWithAgent" to visitorConnectedWithAgent,
            "visitorChattingQueueLeft" to visitorChattingQueueLeft,
            "buildConversationUI" to buildConversationUI,
            "visitorArrivedOnline" to visitorArrivedOnline,
            "visitorGoesOffline" to visitorGoesOffline,
            "chatSessionTerminatedWithAgent" to chatSessionTerminatedWithAgent,
            "visitorSendNewMessage" to visitorSendNewMessage,
            "maxWaitTimeExceeded" to maxWaitTimeExceeded,
            "connectedWithAgentVisitors" to connectedWithAgentVisitors,
            "isDeliveredListener" to isDeliveredListener,
            "logoutAgentSessionEvent" to logoutAgentSessionEvent)


    /**
     * selected is 1 for the status sheet, 2 for the side menu and 3 for the logout confirmation;
     * any other value shows nothing.
     */
    private fun showStatus(selected: Int) {

        when (selected) {
            1 -> {
                val mBottomDialog = Dialog(currActivity, R.style.BottomDialog)
                val inflater = currActivity.layoutInflater
                val dialogView = inflater.inflate(R.layout.dialog_layout, null)
                mBottomDialog.setContentView(dialogView)
                mBottomDialog.setCancelable(true)
                // Stored in the field so setAgentStatus can dismiss the sheet after a status is
                // picked.
                statuDialog = mBottomDialog

                val arrayStatus: ArrayList<Status> = arrayListOf()
                // The status options come from DummyContent.status and are shown through
                // StatusAdapter.
                arrayStatus.addAll(DummyContent.status(this))

                val mLayoutManager = LinearLayoutManager(currActivity)
                dialogView.findViewById<RecyclerView>(R.id.rvDialog).layoutManager = mLayoutManager

                val mAdapter = StatusAdapter(currActivity, arrayStatus)
                dialogView.findViewById<RecyclerView>(R.id.rvDialog).adapter = mAdapter
                dialogView.findViewById<TextView>(R.id.tvDialogTittle).text = getString(R.string.status)

                dialogView.findViewById<ImageView>(R.id.ivCancel).setOnClickListener {
                    mBottomDialog.dismiss()
                }

                val window = mBottomDialog.window!!
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                window.setGravity(Gravity.BOTTOM)
                window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                statuDialog.show()
            }
            2 -> {
                val userDetails = AppPreferences.getInstance(currActivity).userDetails

                val builder: Dialog
                // The Arabic locale gets its own drawer style; every other locale uses the default
                // one.
                builder = if (AppSession.locale == "ar") {
                    Dialog(currActivity, R.style.DrawerDialogArabic)

                } else {

                    Dialog(currActivity, R.style.DrawerDialog)

                }
                val inflater = currActivity.layoutInflater
                val dialogView = inflater.inflate(R.layout.drawer_layout, null)
                builder.setContentView(dialogView)
                builder.setCancelable(true)

                // The language row is labelled with the language a tap switches to.
                if (AppSession.locale == "ar") {
                    dialogView.findViewById<TextView>(R.id.tvLang).text = "English"
                } else {
                    dialogView.findViewById<TextView>(R.id.tvLang).text = "العربية"
                }

                dialogView.findViewById<TextView>(R.id.tvUsername).text = userDetails?.name

                // A stored image path is appended to IMAGEBASEURL; without one the bundled
                // placeholder is loaded.
                if(userDetails?.image!=null){
                    Glide.with(this).load(Constant.IMAGEBASEURL + userDetails?.image).into(dialogView.findViewById(R.id.userImage))
                } else {
                    Glide.with(this).load(R.drawable.userprofile).into(dialogView.findViewById(R.id.userImage))
                }
                dialogView.findViewById<ImageView>(R.id.ivClose).setOnClickListener {
                    builder.dismiss()
                }

                dialogView.findViewById<LinearLayout>(R.id.llQueueSettings).setOnClickListener {
                    QueueActivity.open(currActivity)
                    builder.dismiss()
                }

                dialogView.findViewById<LinearLayout>(R.id.llOnlineVisitor).setOnClickListener {
                    VisitorListActivity.open(currActivity, arrayUserListing)
                    builder.dismiss()
                }


                dialogView.findViewById<LinearLayout>(R.id.llMessage).setOnClickListener {
                    OfflineMessageActivity.open(currActivity)
                    builder.dismiss()
                }
                dialogView.findViewById<LinearLayout>(R.id.llCannedMessage).setOnClickListener {
                    CannedMessagesActivity.open(currActivity)
                    builder.dismiss()
                }
                dialogView.findViewById<LinearLayout>(R.id.llBlockedList).setOnClickListener {
                    BlockedListsActivity.open(currActivity, "")
                    builder.dismiss()
                }
                dialogView.findViewById<LinearLayout>(R.id.llChatHistory).setOnClickListener {
                    VisitorHomeListActivity.open(currActivity)
                    builder.dismiss()
                }

                dialogView.findViewById<LinearLayout>(R.id.llLayoutClose).setOnClickListener {
                    builder.dismiss()
                }

                // Closes the menu first, then asks for confirmation through showStatus(3).
                dialogView.findViewById<LinearLayout>(R.id.llLogout).setOnClickListener {
                    builder.dismiss()
                    showStatus(3)
                }
                // Switches between "en" and "ar", saves the choice and reopens Home in a cleared
                // task, so the screen is built again under the new locale. Any locale other than
                // "en" switches to "en".
                dialogView.findViewById<LinearLayout>(R.id.llLanguage).setOnClickListener {
                    if (AppSession.locale == "en") {
                        AppSession.locale = "ar"
                        AppPreferences.getInstance(currActivity).saveInPreference(Constants.KEY_PREF_USER_LANGUAGE, AppSession.locale)
                        AppSession.isLocaleEnglish = false

                        open(currActivity)
                        this.finish()
                    } else {
                        AppSession.locale = "en"
                        AppPreferences.getInstance(currActivity).saveInPreference(Constants.KEY_PREF_USER_LANGUAGE, AppSession.locale)
                        AppSession.isLocaleEnglish = true

                        open(currActivity)
                        this.finish()
                    }
                    builder.dismiss()
                }

                val window = builder.window!!
                // Wrap-content width with full height makes the menu a side panel.
                window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)
                window.setGravity(Gravity.FILL)
                window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                builder.show()
            }
            3 -> {
                val mBuilder = AlertDialog.Builder(currActivity)
                val inflater = currActivity.layoutInflater
                val dialogView = inflater.inflate(R.layout.dialog_logout, null)
                mBuilder.setView(dialogView)
                mBuilder.setCancelable(true)
                // AlertDialog.Builder.show creates and shows the dialog; the show() call below
                // shows it again after the window is sized.
                val alertDialog = mBuilder.show()

                dialogView.findViewById<TextView>(R.id.btnCancel).setOnClickListener { alertDialog.dismiss() }
                // The agent stays signed in until the logout reply arrives in
                // callLogoutWebService.
                dialogView.findViewById<TextView>(R.id.btnOk).setOnClickListener {
                    alertDialog.dismiss()
                    callLogoutWebService()
                }

                val window = alertDialog.window!!
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                window.setGravity(Gravity.CENTER)
                window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                alertDialog.show()
            }
        }


    }

    /**
     * Updates the status label, icon and agentStatus from the picked status and closes the sheet
     * before sending the change to the server.
     */
    fun setAgentStatus(status: Status) {
        findViewById<TextView>(R.id.tvStatus).text = status.text
        findViewById<ImageView>(R.id.ivStatus).setImageResource(status.image)
        agentStatus = status.agentStatus
        statuDialog.dismiss()

        changeAgentStatusService(agentStatus)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == REQUEST_CODE_UPDATE) {
            when (resultCode) {
                RESULT_OK -> {
                }
                RESULT_CANCELED -> {
                }
            }
        }
    }

    /**
     * On a JSON reply, saves the new status into the stored agent, disconnects the socket and
     * reopens Home. The new onCreate reconnects, and setSocketListeners adds pushed-event
     * listeners only when the new status is 0. Example: going from online (0) to away (1) leaves
     * the new screen without them. A reply that is not JSON is printed and nothing changes.
     */
    private fun changeAgentStatusService(agentStatusVal: Int) {

        val e = APIClient.client.changeStatus(
                ApiUtils.changeAgentStatus(agentStatusVal.toString(), AppSession.deviceId, AppSession.deviceType))
        APIClient.getResponse(e, currActivity, null, true, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (response != null) {
                    try {
                        JSONObject(response)

                        agent.agentStatus = agentStatusVal
                        AppPreferences.getInstance(currActivity).saveUserDetails(agent)

                        AppSession.mSocket!!.disconnect()
                        open(currActivity)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }

    /**
     * Drops every pending request whose IP address matches the blocked user and rebuilds the pager
     * after each removal. The loop walks a copy, so removing from arrayNewRequest during it does
     * not throw ConcurrentModificationException. The !! throws on a null argument once any request
     * is pending.
     */
    fun removeBanUser(blockedUser: BlockedUser?) {
        runOnUiThread {
            for (size in arrayNewRequest.toList()) {
                if (size.ipAddress == blockedUser!!.ipAddress) {
                    arrayNewRequest.remove(size)
                    Log.e("11", "test11")
                    setupViewPager()
                }
            }
        }
    }

    /**
     * Maps stored status 0 to 3 to online, away, busy and offline labels and icons; any other
     * value leaves the layout's default label and agentStatus at -1.
     */
    private fun setStatus() {
        when (agent.agentStatus) {
            0 -> {
                findViewById<TextView>(R.id.tvStatus).text = getString(R.string.online)
                findViewById<ImageView>(R.id.ivStatus).setImageResource(R.drawable.online)

                agentStatus = 0
            }
            1 -> {
                findViewById<TextView>(R.id.tvStatus).text = getString(R.string.away)
                findViewById<ImageView>(R.id.ivStatus).setImageResource(R.drawable.away)

                agentStatus = 1
            }
            2 -> {
                findViewById<TextView>(R.id.tvStatus).text = getString(R.string.busy)
                findViewById<ImageView>(R.id.ivStatus).setImageResource(R.drawable.busy)

                agentStatus = 2
            }
            3 -> {
                findViewById<TextView>(R.id.tvStatus).text = getString(R.string.offline)
                findViewById<ImageView>(R.id.ivStatus).setImageResource(R.drawable.offline)

                agentStatus = 3
            }
        }
    }

    /**
     * Builds a fresh adapter with one NewRequestFragment per pending request in list order, so any
     * change to arrayNewRequest is followed by a call here to rebuild all pages. With no requests
     * the card is hidden and the pager keeps its earlier adapter.
     */
    fun setupViewPager() {
        val fragmentManager = supportFragmentManager
        adapter = ViewPagerAdapter(fragmentManager)
        if (arrayNewRequest.size > 0) {
            findViewById<CardView>(R.id.cvRecentRequest).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.llRecentRequest).visibility = View.VISIBLE

            arrayNewRequest.forEach { arraynotification ->
                Log.e("user", arraynotification.agentName + " " + arraynotification.email + " " + arraynotification.mobile + " " + arraynotification.agentId + " " + arraynotification.id)
                adapter.addFragment(NewRequestFragment.create(arraynotification), "")
                Log.e("12", "test12")

            }
            // Example: three requests give pages 0 to 2 and lastPosition 2.
            lastPosition = arrayNewRequest.size - 1
            val mViewPager = findViewById<ViewPager>(R.id.vpHome)
            mViewPager.adapter = adapter
            var dotsIndicator: DotsIndicator = findViewById(R.id.dots_indicator)
            dotsIndicator.setViewPager(mViewPager)

            // onPageScrolled keeps currPosition current for the next button; the other two
            // callbacks do nothing.
            findViewById<ViewPager>(R.id.vpHome).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                    currPosition = position
                }

                override fun onPageScrollStateChanged(state: Int) {

                }

                override fun onPageSelected(position: Int) {

                }
            })
            adapter.notifyDataSetChanged()
        } else {
            findViewById<CardView>(R.id.cvRecentRequest).visibility = View.GONE
            findViewById<LinearLayout>(R.id.llRecentRequest).visibility = View.GONE
        }
    }

    /**
     * Removes the first pending request whose id equals fragmentId and rebuilds the pager; an id
     * not in the list changes nothing.
     */
    fun removeFragment(fragmentId: String) {
        println("THE ID :: TRYING To REMOVE THIS ID :: ${newDrdshUser.id}")

        arrayNewRequest.map {
            println("THE ID :: INSIDE ARRAY -> ${it.id}")
        }

        arrayNewRequest.find { it.id == fragmentId }?.let {
            arrayNewRequest.remove(it)
            setupViewPager()
        }
    }

    /**
     * Sends the user to the launcher, resets both preference flags and then ends the whole process
     * with exitProcess(0). onDestroy does not get to run after that, which is why the flags are
     * written here first.
     */
    override fun onBackPressed() {
        val startMain = Intent(Intent.ACTION_MAIN)
        startMain.addCategory(Intent.CATEGORY_HOME)
        startMain.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(startMain)
        finish()
        AppPreferences.getInstance(MyApplication.appContext).saveInPreference("chatScreenActive", "0")
        AppPreferences.getInstance(currActivity).saveInPreference("chatNewRequest", "0")
        exitProcess(0)
    }

    /**
     * Loads canned messages for page and publishes the list through AppSession.arrCannedMessage. A
     * reply without a "data" array throws at getJSONArray and is only printed, leaving the
     * previous list in place.
     */
    private fun cannedMessageListing() {

        val e = APIClient.client.cannedMessage(
                ApiUtils.offlineMessageListing(page.toString(), AppSession.deviceId, AppSession.deviceType))
        APIClient.getResponse(e, currActivity, null, false, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (response != null) {
                    try {
                        val responseObject = JSONObject(response)
                        val jsonArray: JSONArray? = responseObject.getJSONArray("data")

                        if (jsonArray != null) {
                            val cannedMessages = Gson().fromJson<ArrayList<CannedMessage>>(jsonArray.toString(),
                                    object : TypeToken<ArrayList<CannedMessage?>?>() {}.type)

                            if (cannedMessages != null) {
                                // Page 0 starts the list over; a higher page appends to what is
                                // there.
                                if (page == 0) {
                                    arrayCanned.clear()
                                }
                                arrayCanned.addAll(cannedMessages)
                                AppSession.arrCannedMessage = arrayCanned
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }

    companion object {
        /**
         * Starts Home as the only activity of a new task, clearing everything else; language and
         * status changes use it to rebuild this screen.
         */
        fun open(currActivity: Activity) {
            val intent = Intent(currActivity, HomeActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            currActivity.startActivity(intent)
        }
    }
}
