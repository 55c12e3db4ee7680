/*
 * A base activity that applies the saved app language, keeps the screen awake for a while and
 * drives the agent's shared socket session. Building the activity creates the socket in AppSession
 * when none exists and an agent is stored. onCreate and onResume connect the socket when it is
 * down. On connect, the agent joins its room; that acknowledgement requests the visitors waiting
 * for chat, and that acknowledgement replaces the shared waiting-queue list. Lifecycle callbacks
 * write chat-screen flags to preferences, and onDestroy detaches this screen's connect listener
 * and releases the wake lock.
 */
package com.taltadex.drdsh.activity

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.github.nkzawa.emitter.Emitter
import com.github.nkzawa.socketio.client.Ack
import com.github.nkzawa.socketio.client.IO
import com.github.nkzawa.socketio.client.Manager
import com.github.nkzawa.socketio.client.Socket
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.taltadex.drdsh.model.DrdshUser
import com.taltadex.drdsh.netUtils.WebConstant
import com.taltadex.drdsh.utils.AppPreferences
import com.taltadex.drdsh.utils.AppSession
import com.taltadex.drdsh.utils.Constants
import com.taltadex.drdsh.utils.MyApplication
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

open class LocalizeDarkUtility : AppCompatActivity() {
    /**
     * Null until onCreate creates it; onDestroy releases it if it is still held.
     */
    var mWakeLock: PowerManager.WakeLock? = null

    // Create the shared agent socket once, when a logged-in agent is known
    init {
        try {
            // The initializer runs at construction, before the activity has a context, so it reads
            // through MyApplication.instance. The query takes AppSession.locale as it stands now,
            // because setLocale only runs later, in onCreate.
            val userDetails = AppPreferences.getInstance(MyApplication.instance)
                .userDetails
            if (AppSession.mSocket == null && userDetails != null) {
                val options = IO.Options()
                options.forceNew = true
                options.path = "/dc/socket-connect/io/socket.io"
                options.query = "socket=connect&agent_id=" + userDetails.id + "&device=" +
                        AppSession.deviceType + "&locale=" + AppSession.locale
                AppSession.mSocket = IO.socket(WebConstant.API_URL, options)
                val manager: Manager? = AppSession.mSocket?.io()
                // Automatic reconnection is off, so onCreate and onResume call connect()
                // themselves whenever the socket has dropped.
                manager?.reconnection(false)
            }
        } catch (e: Exception) {
            // If the socket cannot be built, mSocket stays null, and the null checks in onCreate
            // and onResume then skip all socket work.
            e.printStackTrace()
        }
    }

    /**
     * One instance is kept per activity so that off() in onResume and onDestroy is given the same
     * object that on() registered.
     */
    private var onConnected: Emitter.Listener = ConnectedListener()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val decorView = window.decorView
        decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        if (Build.VERSION.SDK_INT >= 21) {
            window.statusBarColor = Color.TRANSPARENT
        }
        // Runs before any socket emit, because the room and queue payloads send AppSession.locale.
        setLocale()
        Log.d("session Id", AppSession.socketUserId)
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag")
        // 10 * 60 * 1000 = 600000 ms, so the lock releases itself after ten minutes, or when the
        // screen is destroyed.
        mWakeLock?.acquire(10 * 60 * 1000L)
        // An already connected socket fires no new connect event, so the queue is requested at
        // once; otherwise the request waits for ConnectedListener.
        if (AppSession.mSocket != null) {
            if (!AppSession.mSocket!!.connected()) {
                AppSession.mSocket!!.on(Socket.EVENT_CONNECT, onConnected)
                AppSession.mSocket!!.connect()
            } else {
                getAllVisitorWaitingForChat()
            }
        }
    }

    /**
     * Maps the saved language to a locale: "en" gives English, while "ar" or any other value gives
     * Arabic (for example, "fr" sets Locale("ar") and isLocaleEnglish false). A null preference
     * leaves the configuration and AppSession's locale unchanged. deviceId is set in every case.
     */
    protected fun setLocale() {
        val resources = resources
        val dm = resources.displayMetrics
        val config = resources.configuration
        val lang = AppPreferences.getInstance(this)
            .getFromPreference(Constants.KEY_PREF_USER_LANGUAGE)
        AppSession.deviceId =
            Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        if (lang != null) {
            when (lang) {
                "en" -> {
                    config.setLocale(Locale("en"))
                    AppSession.locale = "en"
                    AppSession.isLocaleEnglish = true
                }

                "ar" -> {
                    config.setLocale(Locale("ar"))
                    AppSession.locale = "ar"
                    AppSession.isLocaleEnglish = false
                }

                else -> {
                    config.setLocale(Locale("ar"))
                    AppSession.locale = "ar"
                    AppSession.isLocaleEnglish = false
                }
            }
            // Only resources loaded after this call use the new language.
            resources.updateConfiguration(config, dm)
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        val v = currentFocus
        if (v != null && (ev.action == MotionEvent.ACTION_UP || ev.action == MotionEvent.ACTION_MOVE) && v is EditText && !v.javaClass.name.startsWith(
                "android.webkit."
            )
        ) {
            val scrcoords = IntArray(2)
            v.getLocationOnScreen(scrcoords)
            val x: Float = ev.rawX + v.left - scrcoords[0]
            val y: Float = ev.rawY + v.top - scrcoords[1]
        }
        // Every event, whichever branch ran, goes on to the default dispatch.
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Only agents whose agentStatus is 0 ask for the queue. Both callers reach this only when
     * mSocket exists: onCreate's connected branch, and the join acknowledgement.
     */
    private fun getAllVisitorWaitingForChat() {
        val agentDetails = AppPreferences.getInstance(MyApplication.instance)
            .userDetails
        if (agentDetails != null && agentDetails.agentStatus == 0) {
            val agentsRoomJson = JSONObject()
            agentsRoomJson.put("company_id", agentDetails.companyId)
            agentsRoomJson.put("device", AppSession.deviceType)
            agentsRoomJson.put("locale", AppSession.locale)
            AppSession.mSocket!!.emit(
                "visitorChattingQueueListings",
                agentsRoomJson,
                VisitorQueueAck()
            )
        }
    }

    private inner class VisitorQueueAck : Ack {
        override fun call(vararg args: Any?) {
            // The list JSON is read from the second argument, and the first is ignored. With fewer
            // than two arguments, or a null or blank value, the shared list keeps its old
            // contents.
            val data = if (args.size > 1) args[1]?.toString() else null
            if (!data.isNullOrBlank()) {
                val listType = object : TypeToken<ArrayList<DrdshUser>>() {}.type
                val list = Gson().fromJson<ArrayList<DrdshUser>>(data, listType)
                // Clearing before adding replaces the list instead of merging it, so visitors
                // missing from the server's answer drop out; for example, "[]" empties the list.
                AppSession.userWaitingQueueList.clear()
                AppSession.userWaitingQueueList.addAll(list)
                // Home takes the requests on the UI thread, as its onCreate does
                if (this@LocalizeDarkUtility is HomeActivity) runOnUiThread { takeWaitingQueue() }
            }
        }
    }

    /**
     * Sends the stored agent's id to join its room; put may throw JSONException. Without a stored
     * agent, the room is not joined and the queue is never requested along this path.
     */
    @Throws(JSONException::class)
    private fun joinGlobalUserRoom() {
        val agentDetails = AppPreferences.getInstance(MyApplication.instance)
            .userDetails
        if (agentDetails != null) {
            val agentsRoomJson = JSONObject()
            agentsRoomJson.put("id", agentDetails.id)
            agentsRoomJson.put("device", AppSession.deviceType)
            agentsRoomJson.put("locale", AppSession.locale)
            if (AppSession.mSocket != null) AppSession.mSocket!!.emit(
                "joinAgentsRoom",
                agentsRoomJson,
                JoinAgentsRoomAck()
            )
        }
    }

    // Once the agent is in its room, the waiting queue is loaded
    private inner class JoinAgentsRoomAck : Ack {
        override fun call(vararg args: Any?) {
            // Any non-null first argument counts as success; its content is not checked.
            val data = if (args.isNotEmpty()) args[0]?.toString() else null
            if (data != null) getAllVisitorWaitingForChat()
        }
    }

    private inner class ConnectedListener : Emitter.Listener {
        override fun call(vararg args: Any?) {
            // Called from the socket's own thread, not the UI thread.
            joinGlobalUserRoom()
        }
    }

    override fun onPause() {
        super.onPause()
        // Both flags are cleared on every pause; onResume sets chatScreenActive back to "1" only
        // when a socket exists.
        AppPreferences.getInstance(MyApplication.appContext).saveInPreference(
            "chatScreenActive",
            "0"
        )
        AppPreferences.getInstance(MyApplication.appContext).saveInPreference(
            "chatNewRequest",
            "0"
        )
        // The shared socket stays open for the agent's session, also in the background; logout
        // closes it.
    }

    override fun onResume() {
        super.onResume()
        if (AppSession.mSocket != null) {
            if (!AppSession.mSocket!!.connected()) {
                // onCreate may have registered it already; it stays on the socket once
                AppSession.mSocket!!.off(Socket.EVENT_CONNECT, onConnected)
                AppSession.mSocket!!.on(Socket.EVENT_CONNECT, onConnected)
                AppSession.mSocket!!.connect()
            }
            // With no socket, these writes are skipped, and the flags keep the "0" values from
            // onPause.
            AppPreferences.getInstance(MyApplication.appContext)
                .saveInPreference("chatScreenActive", "1")
            AppPreferences.getInstance(MyApplication.appContext)
                .saveInPreference("chatNewRequest", "0")
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The shared socket outlives this screen, so the listener is removed; its inner class
        // keeps a reference to the activity.
        AppSession.mSocket?.off(Socket.EVENT_CONNECT, onConnected)
        // The ten-minute timeout may already have released the lock, and releasing a lock that is
        // not held throws, hence the isHeld check.
        if (mWakeLock?.isHeld == true) mWakeLock?.release()
    }
}
