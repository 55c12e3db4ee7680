/*
 * Runs one agent-side chat with a single visitor over the shared AppSession.mSocket connection: it
 * loads the history, shows incoming visitor messages, and sends the agent's text, image, canned
 * replies, typing state, transcript email, transfer and close requests. onCreate reads the visitor
 * from the intent and asks for history, and onResume attaches the socket listeners that onDestroy
 * detaches again. Each incoming message of this chat is appended to arrayChat, which ChatAdapter
 * shares, and is then acknowledged by chaining an isDelivered emit to an isRead emit. Socket
 * listeners and acks run off the main thread, so every view or list change goes through
 * runOnUiThread. onResume and onPause record and clear which chat window is active in
 * AppPreferences.
 */
package com.taltadex.drdsh.activity

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.util.Base64
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.github.nkzawa.emitter.Emitter
import com.github.nkzawa.socketio.client.Ack
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.taltadex.drdsh.R
import com.taltadex.drdsh.adapter.CannedMessageAdapter
import com.taltadex.drdsh.adapter.ChatAdapter
import com.taltadex.drdsh.adapter.TranferToOtherAgentAdapter
import com.taltadex.drdsh.adapter.UserWaitingOnlineAdapter
import com.taltadex.drdsh.filepicker.activity.ImagePickActivity
import com.taltadex.drdsh.filepicker.filter.entity.ImageFile
import com.taltadex.drdsh.model.DrdshUser
import com.taltadex.drdsh.models.CannedMessage
import com.taltadex.drdsh.models.ChatMessage
import com.taltadex.drdsh.models.NewRequest
import com.taltadex.drdsh.models.TransferAgents
import com.taltadex.drdsh.models.UserWaitingOnline
import com.taltadex.drdsh.netUtils.WebConstant
import com.taltadex.drdsh.utils.AppPreferences
import com.taltadex.drdsh.utils.AppSession
import com.taltadex.drdsh.utils.AppUtils
import com.taltadex.drdsh.utils.KeyBoardUtils
import com.taltadex.drdsh.utils.MyApplication
import com.taltadex.drdsh.utils.PermissionUtility
import com.taltadex.drdsh.utils.RegExp

import hani.momanii.supernova_emoji_library.Actions.EmojIconActions

import java.io.File
import java.io.FileInputStream
import java.io.IOException

import kotlinx.android.synthetic.main.activity_chat.*
import kotlinx.android.synthetic.main.dialog_layout.view.*

import org.json.JSONException
import org.json.JSONObject

/**
 * Implements its own click and pull-to-refresh interfaces so that setListener can pass this for
 * every view and for the SwipeRefreshLayout.
 */
class ChatActivity : LocalizeDarkUtility(), View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {


    /**
     * Created by initEmoji through setData in onCreate; the ivEmozi click handler needs it to be
     * set before the button is pressed.
     */
    lateinit var emojIcon: EmojIconActions
    var page = 0
    private lateinit var dialogUser: AlertDialog
    var currContext: Context = this
    var currActivity: Activity = this
    /**
     * id and name are filled only when the activity was started with the three string extras
     * rather than with a serialized DrdshUser.
     */
    var id: String? = ""
    var name: String? = ""
    /**
     * Id sent by isReadToUserEmitter; visitorSendNewMessage replaces it with the id of each
     * incoming message of this chat.
     */
    var unReadChatMsgId: String = ""
    /**
     * Last visitor message of this chat; isDeliveredToUserEmitter sends its id. The first
     * isDelivered in onCreate runs before any message arrives, so it sends the id of this freshly
     * constructed ChatMessage.
     */
    private var chatMessage: ChatMessage = ChatMessage()
    var currDrdshUser: DrdshUser? = null
    /**
     * ivButtonBack moves the pager back only while this list holds at least one entry.
     */
    private var arrayNewRequest = ArrayList<NewRequest>()
    /**
     * ChatAdapter receives this same list in addRecycler, so every add is followed by
     * notifyDataSetChanged, and all adds happen inside runOnUiThread.
     */
    var arrayChat = ArrayList<ChatMessage>()
    lateinit var mLayout: LinearLayoutManager
    lateinit var mAdapter: ChatAdapter
    /**
     * Identifies the open chat: incoming messages are matched against it and onResume stores it as
     * the active chat window.
     */
    var visitorMessageId: String? = ""
    private var arrayUserWaitingOnline = ArrayList<UserWaitingOnline>()
    /**
     * Counts visitors with unread messages, not messages: three stored visitors with 3, 0 and 2
     * unread give a badge of 2.
     */
    private var newOtherVisitorsMessages = 0
    /**
     * Mirrors the input box through afterTextChanged; whether the previous value was empty decides
     * between the start-typing and is-typing texts.
     */
    var agentWrittenMesage = ""
    private var PERMISSION_REQUEST_PHOTO = 110
    /**
     * Set by the adapter through getItemViewOfAdapter; setVistorCurrentStatus reads it, so calling
     * that method first throws UninitializedPropertyAccessException.
     */
    private lateinit var itemViewAdapter: View
    /**
     * Both start at 0, and ivButtonNext advances the pager only while they differ.
     */
    private var currPosition: Int = 0
    private var lastPosition: Int = 0
    /**
     * Assigned in openAgentListingDialog and dismissed with !! by transferVisitorToTheAgent, so a
     * transfer may only be chosen from that dialog.
     */
    var dialogAgentOnline: AlertDialog? = null
    /**
     * 0 shows the terminated text and disables input, 1 shows the offline text, and any other
     * value hides the status line; addRecycler passes the value current at creation to
     * ChatAdapter.
     */
    var visitorCurrentStatus = -1


    //Emit Listeners
    private val chatSessionTerminatedWithAgent: Emitter.Listener = ChatSessionTerminatedListener(this)
    /**
     * Gson returns null for a null first argument, so the safe calls below skip a missing payload
     * instead of throwing.
     */
    private val visitorGoesOffline = Emitter.Listener { args ->
        val offline = Gson().fromJson(args.getOrNull(0)?.toString(), DrdshUser::class.java)
        // Socket events arrive off the main thread; the banner views may only be touched on the UI
        // thread.
        runOnUiThread {
            // only for this chat's visitor
            if (offline?.vd?._id == currDrdshUser?.id) {
                // The offline banner uses the primary colour and hides itself after 10 seconds.
                showPopup(currDrdshUser, "offline")
            }
        }
    }
    private val visitorTyping: Emitter.Listener = VisitorTypingListener(this)
    private val isDeliveredListener: Emitter.Listener = IsDeliveredListener(this)
    private val isReadListener: Emitter.Listener = IsReadListener(this)
    /**
     * chatMessage and unReadChatMsgId are set before isDeliveredToUserEmitter runs, because that
     * emit sends chatMessage.id and its ack sends isRead with unReadChatMsgId. A missing first
     * argument drops the event. A message of another chat is neither shown nor marked read here:
     * Home has counted it, so only the unread badge is refreshed.
     */
    private val visitorSendNewMessage = Emitter.Listener { args ->
        val data = args.getOrNull(0)?.toString() ?: return@Listener
        // Gson fills a ChatMessage from the first argument; only its visitorMessageId decides
        // whether it belongs to this chat.
        val message = Gson().fromJson(data, ChatMessage::class.java)
        if (message.visitorMessageId != visitorMessageId) {
            runOnUiThread { showSetUnreadMessageCount() }
            return@Listener
        }
        chatMessage = message
        unReadChatMsgId = message.id.toString()
        runOnUiThread {
            arrayChat.add(message)
            mAdapter.notifyDataSetChanged()
            // The message was just added, so size - 1 is at least 0 and points at it.
            recycler.scrollToPosition(arrayChat.size - 1)
        }
        // Runs at once on the socket thread without waiting for the UI update above.
        isDeliveredToUserEmitter()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before getIntentData, because that method writes tvTitle through
        // the synthetic view references.
        setContentView(R.layout.activity_chat)

        getIntentData()

        // AppSession.mSocket must already exist when this activity starts; the !! throws
        // otherwise, unlike the null check in setSocket.
        if (!AppSession.mSocket!!.connected()) {
            AppSession.mSocket!!.connect()
        }


        llClose.visibility = View.VISIBLE
        llMenu.visibility = View.VISIBLE
        setListener()
        setData()
        // At this point chatMessage is still the initial instance, so this first delivery report
        // carries its id.
        isDeliveredToUserEmitter()
        // The history request has already been sent by getIntentData; the adapter built here wraps
        // arrayChat by reference.
        addRecycler()

        // Scrolling to the last item when the keyboard opens keeps the newest message above the
        // keyboard.
        KeyBoardUtils.addKeyboardToggleListener(this, object : KeyBoardUtils.SoftKeyboardToggleListener {

            override fun onToggleSoftKeyboard(isVisible: Boolean) {
                if (isVisible) {
                    recycler.scrollToPosition(arrayChat.size - 1)
                }
            }
        })
        run {
            val decorView = window.decorView
            // Lets the layout draw behind the status bar while keeping insets stable when system
            // bars change.
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            // statusBarColor exists only from API 21 onward.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.statusBarColor = ContextCompat.getColor(this, R.color.colorPrimary)
            }
        }
    }

    /**
     * onRefresh calls this again, which builds a new EmojIconActions bound to the same views.
     */
    private fun setData() {

        initEmoji()

    }

    /**
     * The getter builds a new list on every access, but its listener values are the same field
     * instances, so off and on match them exactly.
     */
    private val socketListeners get() = listOf(
            "visitorSendNewMessage" to visitorSendNewMessage,
            "chatSessionTerminatedWithAgent" to chatSessionTerminatedWithAgent,
            "visitorTypingListener" to visitorTyping,
            "isDeliveredListener" to isDeliveredListener,
            "isReadListener" to isReadListener,
            "visitorGoesOffline" to visitorGoesOffline)

    /**
     * Called from onResume and onRefresh; each listener is on the socket once however often this
     * runs, and onDestroy takes them off.
     */
    private fun setSocket() {

        if (AppSession.mSocket != null) {
            for ((event, listener) in socketListeners) {
                AppSession.mSocket!!.off(event, listener)
                AppSession.mSocket!!.on(event, listener)
            }
            // Connects only when disconnected, so a refresh does not reopen a live connection.
            if (!AppSession.mSocket!!.connected()) {
                AppSession.mSocket!!.connect()
            }
        }
    }

    /**
     * user must not be null. A status other than the three cases still sets the name but keeps the
     * previous colour and message.
     */
    fun showPopup(user: DrdshUser?, visitorStatus: String) {

        llView.visibility = View.VISIBLE
        tvUserName.text = user!!.name

        when (visitorStatus) {

            "online" -> {

                llView.setBackgroundColor(ContextCompat.getColor(currActivity, R.color.colorGreen))
                tvMessage.text = user.name + " " + getString(R.string.is_online)
            }

            "offline" -> {

                llView.setBackgroundColor(ContextCompat.getColor(currActivity, R.color.colorPrimary))
                tvMessage.text = user.name + " " + getString(R.string.is_offline)
            }

            "left" -> {

                llView.setBackgroundColor(ContextCompat.getColor(currActivity, R.color.colorRed))
                tvMessage.text = user.name + " " + getString(R.string.left)
            }
        }

        // Each call posts its own timer and earlier timers are not cancelled, so a banner shown 3
        // seconds after another is hidden 7 seconds later. A left banner is never hidden by its
        // own timer.
        Handler().postDelayed(object : Runnable {
            override fun run() {

                if (visitorStatus != "left") {

                    llView.visibility = View.GONE


                }

            }

        }, 10000)

    }

    /**
     * Unlike showPopup, this banner is always hidden 10 seconds later.
     */
    fun showNewMessagePopup(message: String?, name: String?) {
        llView.visibility = View.VISIBLE
        tvUserName.text = name
        tvMessage.text = message




        Handler().postDelayed(object : Runnable {
            override fun run() {
                llView.visibility = View.GONE
            }

        }, 10000)
    }

    /**
     * Status 0 also disables the input box, while status 1 leaves it enabled so the agent can
     * still type to an offline visitor.
     */
    private fun setVistorCurrentStatus() {

        when (visitorCurrentStatus) {

            0 -> {

                itemViewAdapter.findViewById<View>(R.id.llUserChatMessage).visibility = View.GONE
                itemViewAdapter.findViewById<View>(R.id.llAgentChatMessage).visibility = View.GONE
                itemViewAdapter.findViewById<TextView>(R.id.tvUserStatusMessage).visibility = View.VISIBLE
                itemViewAdapter.findViewById<TextView>(R.id.tvUserStatusMessage).text = currActivity.getString(R.string.chat_session_terminated)
                itemViewAdapter.findViewById<TextView>(R.id.tvUserStatusMessage).setTextColor(ContextCompat.getColor(currActivity, R.color.colorRed))
                edtWriteMessage.isEnabled = false
            }

            1 -> {

                itemViewAdapter.findViewById<View>(R.id.llUserChatMessage).visibility = View.GONE
                itemViewAdapter.findViewById<View>(R.id.llAgentChatMessage).visibility = View.GONE
                itemViewAdapter.findViewById<TextView>(R.id.tvUserStatusMessage).visibility = View.VISIBLE
                itemViewAdapter.findViewById<TextView>(R.id.tvUserStatusMessage).text = currActivity.getString(R.string.user_is_offline)
                itemViewAdapter.findViewById<TextView>(R.id.tvUserStatusMessage).setTextColor(ContextCompat.getColor(currActivity, R.color.colorPrimary))

            }

            else -> {

                itemViewAdapter.findViewById<TextView>(R.id.tvUserStatusMessage).visibility = View.GONE
            }
        }
    }

    /**
     * Runs only while an agent is stored in preferences; isRead is sent only after the server
     * acknowledges the delivery report.
     */
    fun isDeliveredToUserEmitter() {

        if (AppPreferences.getInstance(MyApplication.instance).userDetails != null) {

            val obj = JSONObject()
            obj.put("device", AppSession.deviceType)
            obj.put("locale", AppSession.locale)
            obj.put("_id", chatMessage.id)


            (AppSession.mSocket!!.emit("isDelivered", obj, object : Ack {
                override fun call(vararg args: Any) {
                    if (args.isNotEmpty()) {
                        var data: String? = null
                        // A null first ack argument ends the chain without sending isRead.
                        data = args[0]?.toString()
                        if (data != null) {
                            try {

                                isReadToUserEmitter()

                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }

                        }
                    }
                }
            }))
        }
    }


    /**
     * Sends unReadChatMsgId rather than chatMessage.id; visitorSendNewMessage sets both from the
     * same message before the delivery chain starts.
     */
    fun isReadToUserEmitter() {

        if (AppPreferences.getInstance(MyApplication.instance).userDetails != null) {

            val obj = JSONObject()
            obj.put("device", AppSession.deviceType)
            obj.put("locale", AppSession.locale)
            obj.put("_id", unReadChatMsgId)
            // The empty Ack ignores any reply.
            AppSession.mSocket!!.emit("isRead", obj, Ack { })
        }
    }

    private fun initEmoji() {
        // Binds the emoji panel to the activity's root content view, the input box and the ivEmozi
        // toggle.
        emojIcon = EmojIconActions(currContext, window.decorView.findViewById(android.R.id.content), edtWriteMessage, ivEmozi)
        emojIcon.setUseSystemEmoji(true)
        emojIcon.setKeyboardListener(object : EmojIconActions.KeyboardListener {
            override fun onKeyboardOpen() {
            }

            override fun onKeyboardClose() {
            }
        })
    }

    /**
     * Accepts either a serialized DrdshUser, as put by open, or the three string extras
     * visitorMessageId, id and name. In both branches the history request reads currDrdshUser,
     * which is filled before it is sent.
     */
    private fun getIntentData() {

        if (intent != null) {
            if (intent.hasExtra("currDrdshUser")) {
                currDrdshUser = intent.getSerializableExtra("currDrdshUser") as DrdshUser
                loadHistoryOfUser(currDrdshUser)
                if (currDrdshUser!!.name != null) {
                    tvTitle.text = currDrdshUser!!.name
                } else {
                    // Only the serialized form falls back to the IP address when the visitor has
                    // no name.
                    tvTitle.text = currDrdshUser!!.ipAddress
                }

                visitorMessageId = currDrdshUser!!.visitorMessageId

            } else {

                visitorMessageId = intent.getStringExtra("visitorMessageId")
                id = intent.getStringExtra("id")
                name = intent.getStringExtra("name")

                // Built from three fields only, so ipAddress keeps whatever default DrdshUser
                // gives it, and the block action passes that value's toString.
                currDrdshUser = DrdshUser()
                currDrdshUser!!.visitorMessageId = visitorMessageId
                currDrdshUser!!.id = id
                currDrdshUser!!.name = name
                loadHistoryOfUser(currDrdshUser)
                if (currDrdshUser!!.name != null) {
                    tvTitle.text = currDrdshUser!!.name
                }
            }
        }
    }

    /**
     * Rebuilds the waiting list from the stored visitor details on each call; clearing first keeps
     * repeated calls from adding duplicates.
     */
    fun showSetUnreadMessageCount() {
        arrayUserWaitingOnline.clear()
        newOtherVisitorsMessages = 0

        for (user in AppPreferences.getInstance(currActivity).currentUsersDetails) {

            if (user.messageUnRead > 0) {

                newOtherVisitorsMessages += 1

                val online = UserWaitingOnline()
                online.pendingMessageCount = user.messageUnRead.toString()
                online.userName = user.name.toString()
                online.user = user
                arrayUserWaitingOnline.add(online)
            }
        }

        // With no unread visitors the badge is hidden rather than showing 0.
        if (arrayUserWaitingOnline.isNotEmpty()) {
            llMessageUnread.visibility = View.VISIBLE
            tvMessageUnreadCount.text = newOtherVisitorsMessages.toString()

        } else
            llMessageUnread.visibility = View.GONE
    }

    /**
     * The no-argument overload opens the settings menu; returning true marks every item click as
     * handled.
     */
    private fun showPopup() {
        val popup = PopupMenu(currContext, ivSettings)
        popup.menuInflater.inflate(R.menu.settings_menu, popup.menu)
        popup.setOnMenuItemClickListener {
            when (it.itemId) {
                R.id.menuInformation -> UserInformationActivity.open(currActivity, currDrdshUser!!)
                R.id.menuTransfer -> onlineAgentListings()
                R.id.menuCloseChat -> terminateChatWithVisitor()
                R.id.menuBlockUser -> BlockedListsActivity.open(currActivity, currDrdshUser!!.ipAddress.toString())
            }
            true
        }

        popup.show()
    }


    /**
     * Does nothing without a stored agent. The activity finishes on any acknowledgement, whatever
     * it contains.
     */
    private fun terminateChatWithVisitor() {

        val agent = AppPreferences.getInstance(MyApplication.instance).userDetails

        if (agent != null) {

            val obj = JSONObject()
            obj.put("vid", currDrdshUser!!.id)
            obj.put("agent_id", agent.id)
            obj.put("device", AppSession.deviceType)
            obj.put("locale", AppSession.locale)
            AppSession.mSocket!!.emit("agentEndChatSession", obj, Ack {
                runOnUiThread {
                    finish()
                }
            })

        }
    }

    private fun setListener() {

        ivButtonBack.setOnClickListener(this)
        ivButtonNext.setOnClickListener(this)
        ivEmail.setOnClickListener(this)
        btnBack.setOnClickListener(this)
        btnSend.setOnClickListener(this)
        llMessageUnread.setOnClickListener(this)
        ivTemplateMessage.setOnClickListener(this)
        UserInformation.setOnClickListener(this)
        ivSettings.setOnClickListener(this)
        ivAttachment.setOnClickListener(this)
        ivEmozi.setOnClickListener(this)
        refresh.setOnRefreshListener(this)
        llClose.setOnClickListener(this)
        llTransfer.setOnClickListener(this)
        llInfo.setOnClickListener(this)
        llBlockUser.setOnClickListener(this)
        removeUserList.setOnClickListener(this)
        edtWriteMessage.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            // Typing "h" into an empty box sends agentTyping(1, true), typing "hi" then sends
            // agentTyping(1, false), and clearing the box sends agentTyping(2, false).
            override fun afterTextChanged(s: Editable?) {
                val wasEmpty = agentWrittenMesage.isEmpty()
                agentWrittenMesage = s.toString()
                if (agentWrittenMesage.isEmpty()) {
                    agentTyping(2, false)
                } else {
                    agentTyping(1, wasEmpty)
                }
            }
        })


    }

    /**
     * Opens the picker only when the permission check already passes under request code 124;
     * otherwise nothing is opened here.
     */
    private fun selectMultiPleImage() {
        try {

            if (PermissionUtility.checkCameraPermission(currActivity, PERMISSION_REQUEST_MULTIPLE_PHOTO, null)) {

                openMultipleImagePick()

            }
        } catch (e: Exception) {

            e.printStackTrace()
        }

    }

    private fun openMultipleImagePick() {
        val intent = Intent(currActivity, ImagePickActivity::class.java)
        intent.putExtra("IsNeedCamera", true)
        // MaxNumber 1 limits the picker to one image; request code 256 is matched in
        // onActivityResult.
        intent.putExtra("MaxNumber", 1)
        startActivityForResult(intent, 256)
    }

    /**
     * Initialized during construction, so it already holds 124 when selectMultiPleImage runs,
     * although it is declared below that method.
     */
    private val PERMISSION_REQUEST_MULTIPLE_PHOTO = 124

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful result for request 256 is handled; the first picked image is encoded
        // and sent.
        if (requestCode == 256 && resultCode == RESULT_OK) {
            val images = data!!.getParcelableArrayListExtra<ImageFile>("ResultPickImage")

            val image = images?.get(0)
            val base64String = if (image != null) {
                getBase64FromPath(image.path!!);
            } else {
                null
            }
            // base64String is null only when no image was returned.
            if (base64String != null) {
                agentSendFile(base64String);
            }
        }
    }

    /**
     * Same payload as agentSendMessage except for the attachment fields; message carries whatever
     * text is currently typed. The ack appends the returned message but does not clear the input
     * box.
     */
    private fun agentSendFile(base64String: String) {
        val agent = AppPreferences.getInstance(MyApplication.instance).userDetails
        if (agent != null) {
            val obj = JSONObject()
            obj.put("dc_id", agent.companyId)
            obj.put("dc_vid", currDrdshUser!!.id)
            obj.put("dc_agent_id", agent.id)
            obj.put("dc_mid", currDrdshUser!!.visitorMessageId)
            obj.put("dc_name", agent.name)
            obj.put("v_name", currDrdshUser!!.name)
            obj.put("send_by", "1")
            obj.put("message", agentWrittenMesage)
            obj.put("is_attachment", "1")
            obj.put("attachment_file", base64String)
            obj.put("file_type", "image/png")
            obj.put("BASE_URL", WebConstant.BASE_URL)
            obj.put("device", AppSession.deviceType)
            obj.put("locale", AppSession.locale)

            AppSession.mSocket!!.emit("sendAgentMessage", obj, Ack { args ->
                val data = args.getOrNull(0)?.toString() ?: return@Ack
                val message = Gson().fromJson(data, ChatMessage::class.java)
                runOnUiThread {
                    arrayChat.add(message)
                    mAdapter.notifyDataSetChanged()
                    recycler.scrollToPosition(arrayChat.size - 1)
                }
            })

        }

    }

    fun getBase64FromPath(path: String): String {
        var base64 = ""
        try {
            val file = File(path)
            // The buffer is 100 bytes larger than the file, so a 2000-byte file gets 2100 bytes,
            // and only the count returned by read is encoded.
            val buffer = ByteArray(file.length().toInt() + 100)
            val length = FileInputStream(file).use { it.read(buffer) }
            base64 = Base64.encodeToString(buffer, 0, length, Base64.DEFAULT)
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return base64
    }

    /**
     * typingStatus 0 sends an empty text, 1 sends the start-typing or is-typing text, and 2 sends
     * the stop text with stop set to true.
     */
    fun agentTyping(typingStatus: Int, isFirstTym: Boolean) {

        val agent = AppPreferences.getInstance(MyApplication.instance).userDetails

        if (agent != null) {

            val obj = JSONObject()
            obj.put("vid", currDrdshUser!!.id)
            obj.put("ts", typingStatus)
            obj.put("device", AppSession.deviceType)
            obj.put("locale", AppSession.locale)

            var msg = ""
            var isStop = false

            when (typingStatus) {

                0 -> {
                    msg = ""
                }
                1 -> {

                    msg = if (isFirstTym) agent.name + " " + getString(R.string.start_typing) else agent.name + " " + getString(R.string.is_typing)
                }
                2 -> {
                    msg = agent.name + " " + getString(R.string.stop_typing)
                    isStop = true
                }
            }

            obj.put("message", msg)
            obj.put("stop", isStop)
            AppSession.mSocket!!.emit("agentTyping", obj, Ack { })

        }

    }


    /**
     * Asks the server for the chat's messages; LoadHistoryAck closes the progress dialog and fills
     * the list with them.
     */
    fun loadHistoryOfUser(user: DrdshUser?) {

        // The progress dialog is shown before the emit and is handed to the ack listener, which
        // closes it.
        val dialog = AppUtils.showProgress(currActivity)
        // A null user keeps the current currDrdshUser.
        if (user != null) {
            currDrdshUser = user
        }
        val obj = JSONObject()
        // org.json drops a key whose value is null, so a missing visitorMessageId sends no mid at
        // all.
        obj.put("mid", currDrdshUser?.visitorMessageId)
        obj.put("device", AppSession.deviceType)
        obj.put("locale", AppSession.locale)
        AppSession.mSocket!!.emit("visitorLoadChatHistory", obj, LoadHistoryAck(LoadHistoryOfUserListener(this, dialog)))
    }

    private fun addRecycler() {

        mLayout = LinearLayoutManager(currActivity)
        recycler.layoutManager = mLayout
        // visitorCurrentStatus is still -1 here unless something has set it earlier.
        mAdapter = ChatAdapter(currActivity, arrayChat, visitorCurrentStatus)
        recycler.adapter = mAdapter
        mLayout.scrollToPosition(arrayChat.size - 1)
        mAdapter.notifyDataSetChanged()

    }


    override fun onClick(v: View?) {
        when (v!!.id) {

            R.id.removeUserList -> {
                currActivity.finish()
            }
            R.id.ivEmozi -> {
                emojIcon.ShowEmojIcon()
            }

            R.id.ivAttachment -> {
                choosePicker()
            }

            R.id.ivEmail -> {
                openEmailDialog()

            }

            R.id.ivSettings -> showPopup()
            R.id.UserInformation, R.id.llInfo -> UserInformationActivity.open(currActivity, currDrdshUser!!)
            R.id.btnBack -> onBackPressed()
            R.id.ivButtonBack -> {

                if (arrayNewRequest.size > 0) {
                    vpChat.currentItem = vpChat.currentItem - 1
                }
            }
            R.id.ivButtonNext -> {

                if (currPosition != lastPosition) {
                    vpChat.currentItem = vpChat.currentItem + 1
                }
            }

            R.id.llTransfer -> {
                onlineAgentListings()
            }

            R.id.llBlockUser -> {
                BlockedListsActivity.open(currActivity, currDrdshUser!!.ipAddress.toString())
            }

            R.id.llClose -> {
                terminateChatWithVisitor()
            }

            // Blank text such as spaces is never sent. The field is cleared at once, while the box
            // itself is cleared only when the server acknowledges.
            R.id.btnSend -> if (!agentWrittenMesage.isBlank()) {
                agentSendMessage(agentWrittenMesage)
                agentWrittenMesage = ""
            }

            R.id.llMessageUnread -> showChatDialog(1)

            R.id.ivTemplateMessage -> showChatDialog(2)
        }
    }

    private fun choosePicker() {

        // The chooser has a single entry, so index 0 is the only choice and leads to the image
        // picker.
        val builder = androidx.appcompat.app.AlertDialog.Builder(currActivity)
        val arrayAdapter = ArrayAdapter<String>(
                currActivity,
                android.R.layout.simple_spinner_dropdown_item
        )
        arrayAdapter.add(getString(R.string.photos))

        builder.setAdapter(arrayAdapter, DialogInterface.OnClickListener { dialog, which ->
            if (which == 0) {
                selectMultiPleImage()
            }
            dialog.dismiss()
        })
        builder.show()

    }

    /**
     * Also used by sendCannedMessage, so sending a canned reply clears whatever is typed when its
     * ack arrives.
     */
    private fun agentSendMessage(agentMesage: String) {

        val agent = AppPreferences.getInstance(MyApplication.instance).userDetails

        if (agent != null) {

            val obj = JSONObject()
            obj.put("dc_id", agent.companyId)
            obj.put("dc_vid", currDrdshUser!!.id)
            obj.put("dc_agent_id", agent.id)
            obj.put("dc_mid", currDrdshUser!!.visitorMessageId)
            obj.put("dc_name", agent.name)
            obj.put("v_name", currDrdshUser!!.name)
            obj.put("send_by", "1")
            obj.put("message", agentMesage)
            obj.put("is_attachment", "0")
            obj.put("attachment_file", "")
            obj.put("file_type", "null")
            obj.put("BASE_URL", WebConstant.BASE_URL)
            obj.put("device", AppSession.deviceType)
            obj.put("locale", AppSession.locale)
            Log.e("json", obj.toString())
            AppSession.mSocket!!.emit("sendAgentMessage", obj, Ack { args ->
                val data = args.getOrNull(0)?.toString() ?: return@Ack
                val message = Gson().fromJson(data, ChatMessage::class.java)
                runOnUiThread {
                    // Clearing the box triggers afterTextChanged with empty text, which sends the
                    // stop-typing event.
                    edtWriteMessage.setText("")
                    arrayChat.add(message)
                    mAdapter.notifyDataSetChanged()
                    recycler.scrollToPosition(arrayChat.size - 1)
                }
            })

        }
    }

    /**
     * The value passed in is the address entered in the email dialog; it is sent as the email
     * field of emailChatTranscript.
     */
    private fun sendEmail(agentWrittenMessage: String) {

        if (AppPreferences.getInstance(MyApplication.instance).userDetails != null) {

            val obj = JSONObject()
            obj.put("device", AppSession.deviceType)
            obj.put("locale", AppSession.locale)
            obj.put("mid", currDrdshUser!!.visitorMessageId)
            obj.put("vid", currDrdshUser!!.id)
            obj.put("email", agentWrittenMessage)
            obj.put("BASE_URL", WebConstant.BASE_URL)
            AppSession.mSocket!!.emit("emailChatTranscript", obj, Ack { })
        }
    }

    private fun onlineAgentListings() {

        val agent = AppPreferences.getInstance(MyApplication.instance).userDetails

        if (agent != null) {

            val obj = JSONObject()
            obj.put("company_id", agent.companyId)
            obj.put("device", AppSession.deviceType)
            obj.put("locale", AppSession.locale)

            AppSession.mSocket!!.emit("onlineAgentListings", obj, (object : Ack {
                override fun call(vararg args: Any) {
                    if (args.isNotEmpty()) {
                        var data: String? = null
                        // The agent list is read from the second acknowledgement argument.
                        data = args[1]?.toString()
                        if (data != null) {
                            try {

                                agentListing.clear()
                                agentListing.addAll(Gson().fromJson(data, object : TypeToken<ArrayList<TransferAgents>>() {}.type) as ArrayList<TransferAgents>)

                                // Removes the signed-in agent so it cannot pick itself; breaking
                                // right after the removal avoids a ConcurrentModificationException
                                // from the for-each iterator.
                                for (transferAgents in agentListing) {
                                    if (agent.id == transferAgents.id) {
                                        agentListing.remove(transferAgents)
                                        break
                                    }
                                }

                                openAgentListingDialog(agentListing)

                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }
                        }
                    }
                }
            }))
        }
    }

    /**
     * One list reused across calls: it is cleared before each fill and handed to the dialog
     * adapter as the same instance.
     */
    var agentListing: ArrayList<TransferAgents> = ArrayList<TransferAgents>()

    private fun openAgentListingDialog(agenListing: ArrayList<TransferAgents>) {
        val builder = AlertDialog.Builder(currActivity)
        val view = currActivity.layoutInflater.inflate(R.layout.dialog_layout, null)
        builder.setView(view)
        builder.setCancelable(true)
        builder.setView(view)
        // Called from the socket ack thread, so the dialog is shown and wired on the UI thread.
        runOnUiThread {
            dialogAgentOnline = builder.show()
            view.rvDialog.layoutManager = LinearLayoutManager(currActivity)
            view.rvDialog.adapter = TranferToOtherAgentAdapter(currActivity, agenListing)
            view.ivCancel.setOnClickListener { dialogAgentOnline?.dismiss() }
        }
    }

    /**
     * Checks in order: a blank entry shows enter_email, an address RegExp rejects shows
     * enter_valid_mail, and only a valid one is sent before the dialog closes. The local
     * dialogAgentOnline shadows the field, so the transfer dialog reference is unaffected.
     */
    private fun openEmailDialog() {


        val builder = AlertDialog.Builder(currActivity)
        val view = currActivity.layoutInflater.inflate(R.layout.dialog_email, null)
        builder.setView(view)
        builder.setCancelable(true)
        builder.setView(view)
        val dialogAgentOnline = builder.show()

        val cancelScheduler = dialogAgentOnline.findViewById<ImageView>(R.id.btnClose)
        cancelScheduler.setOnClickListener(View.OnClickListener { dialogAgentOnline.dismiss() })

        val btnSendMail = dialogAgentOnline.findViewById<TextView>(R.id.btnSendMail)
        btnSendMail.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val email = dialogAgentOnline.findViewById<EditText>(R.id.etEnterEmail).text.toString()

                if (!email.isBlank()) {

                    if (RegExp.isValidEmail(email)) {

                        sendEmail(email)
                        dialogAgentOnline.dismiss()
                    } else
                        Toast.makeText(currContext, getString(R.string.enter_valid_mail), Toast.LENGTH_SHORT).show()
                } else
                    Toast.makeText(currContext, getString(R.string.enter_email), Toast.LENGTH_SHORT).show()

            }
        })


        val window = dialogAgentOnline.window

        // The window size can be changed only after builder.show has created the dialog window.
        window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        window.setGravity(Gravity.CENTER)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogAgentOnline.show()
    }

    /**
     * Refreshes the unread badge, reattaches listeners and marks this chat as active; onPause
     * clears that mark with null.
     */
    override fun onResume() {
        super.onResume()
        showSetUnreadMessageCount()
        setSocket()
        AppPreferences.getInstance(MyApplication.appContext).setChatWindowActive(visitorMessageId)

    }

    override fun onPause() {
        super.onPause()
        AppPreferences.getInstance(MyApplication.appContext).setChatWindowActive(null)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The safe call skips cleanup when no socket exists.
        for ((event, listener) in socketListeners) AppSession.mSocket?.off(event, listener)
    }

    /**
     * 1 lists visitors waiting for a reply, and 2 lists canned messages from
     * AppSession.arrCannedMessage; any other value leaves the list without an adapter. dialogUser
     * is kept so sendCannedMessage can close it.
     */
    private fun showChatDialog(selected: Int) {

        val builder = AlertDialog.Builder(currActivity)
        val view = currActivity.layoutInflater.inflate(R.layout.dialog_layout, null)
        builder.setView(view)
        builder.setCancelable(true)
        builder.setView(view)
        dialogUser = builder.show()
        val layoutManager = LinearLayoutManager(currActivity)
        view.rvDialog.layoutManager = layoutManager
        when (selected) {

            1 -> {

                val adapter = UserWaitingOnlineAdapter(currActivity, arrayUserWaitingOnline)
                view.rvDialog.adapter = adapter
                view.tvDialogTittle.text = getString(R.string.waiting_your_reply)

            }
            2 -> {

                val adapter = CannedMessageAdapter(currActivity, AppSession.arrCannedMessage)
                view.rvDialog.adapter = adapter
                view.tvDialogTittle.text = getString(R.string.canned_message)
            }

        }

        view.ivCancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                dialogUser.dismiss()
            }
        })

        val window = dialogUser.window

        window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        window.setGravity(Gravity.CENTER)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogUser.show()
    }

    /**
     * Each call replaces the stored view, so setVistorCurrentStatus always acts on the latest one
     * passed in.
     */
    fun getItemViewOfAdapter(itemView: View) {
        itemViewAdapter = itemView
    }

    /**
     * dialogUser must have been shown by showChatDialog before this runs.
     */
    fun sendCannedMessage(canMessaage: CannedMessage) {
        agentSendMessage(canMessaage.description)
        dialogUser.dismiss()

    }

    /**
     * The dialog is closed right after the emit, without waiting for the server's reply.
     */
    fun transferVisitorToTheAgent(model: TransferAgents) {
        transferVisitorToCurrentAgent(model)
        dialogAgentOnline!!.dismiss()
    }

    private fun transferVisitorToCurrentAgent(model: TransferAgents?) {

        if (model != null) {

            val obj = JSONObject()
            val agent = AppPreferences.getInstance(MyApplication.instance).userDetails

            obj.put("new_agent_id", model.id)
            obj.put("company_id", model.companyId)
            obj.put("agent_name", model.name)
            obj.put("vid", currDrdshUser!!.id)
            // Requires a stored agent; the !! throws when none is signed in.
            obj.put("agent_id", agent!!.id)
            obj.put("device", AppSession.deviceType)
            obj.put("locale", AppSession.locale)
            AppSession.mSocket!!.emit("transferVisitorToOther", obj, (object : Ack {
                override fun call(vararg args: Any) {
                    if (args.isNotEmpty()) {
                        var data: String? = null
                        data = args[0]?.toString()

                        try {
                            // Only the exact reply Success shows the toast and closes the chat;
                            // any other reply leaves the activity open without notice.
                            if (data != null && data == "Success") {
                                // The acknowledgement arrives on the socket thread
                                runOnUiThread {
                                    Toast.makeText(currContext, getString(R.string.successfully_transfered), Toast.LENGTH_SHORT)
                                            .show()
                                    finish()
                                }
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }

                    }
                }
            }))
        }
    }

    /**
     * The spinner is stopped at once; a refresh rebinds the emoji panel and the listeners but does
     * not reload the history.
     */
    override fun onRefresh() {
        refresh.isRefreshing = false
        setData()
        setSocket()
    }

    companion object {

        /**
         * Starts the chat with a full DrdshUser, which selects the serialized branch of
         * getIntentData.
         */
        fun open(currActivity: Activity, model: DrdshUser) {
            val intent = Intent(currActivity, ChatActivity::class.java)
            // getIntentData reads it back with getSerializableExtra.
            intent.putExtra("currDrdshUser", model)
            currActivity.startActivity(intent)
        }
    }
}
