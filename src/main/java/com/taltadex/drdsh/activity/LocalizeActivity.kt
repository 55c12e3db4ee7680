/*
 * Serves as an open base activity that applies the saved app language and keeps one shared
 * Socket.IO connection in AppSession for the logged-in agent. The initializer builds that socket
 * only when none exists and user details are stored. onCreate and onResume register onConnected
 * and connect the socket. On connect the agent joins its room, and a non-null acknowledgement
 * triggers two requests whose replies Gson parses into the shared waiting and connected visitor
 * lists. onPause and onResume write chat-screen flags to preferences, and onDestroy drops the
 * listener and releases the screen wake lock.
 */
package com.taltadex.drdsh.activity

import android.content.Context
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import android.view.MotionEvent
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.github.nkzawa.emitter.Emitter
import com.github.nkzawa.socketio.client.Ack
import com.github.nkzawa.socketio.client.IO
import com.github.nkzawa.socketio.client.Socket
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.taltadex.drdsh.model.DrdshUser
import com.taltadex.drdsh.netUtils.WebConstant
import com.taltadex.drdsh.utils.AppPreferences
import com.taltadex.drdsh.utils.AppSession
import com.taltadex.drdsh.utils.Constants
import com.taltadex.drdsh.utils.MyApplication
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale

open class LocalizeActivity : AppCompatActivity() {
    /**
     * Created and acquired in onCreate and null until then, which is why onDestroy uses safe calls
     * on it.
     */
    var mWakeLock: PowerManager.WakeLock? = null

    // Registered for the socket connect event: the agent joins its room
    private var onConnected = Emitter.Listener {
        joinGlobalUserRoom()
    }

    /**
     * Runs at construction, before onCreate, so the query reads AppSession.locale before this
     * activity's setLocale has run. Because mSocket is shared and only built while null, later
     * activities reuse the first socket and the query values it was built with.
     */
    init {
        try {
            val userData = AppPreferences.getInstance(MyApplication.instance).userDetails
            if (AppSession.mSocket == null && userData != null) {
                val opts = IO.Options()
                // forceNew makes IO.socket create a new manager rather than reuse a cached one for
                // the same URL.
                opts.forceNew = true
                opts.path = "/dc/socket-connect/io/socket.io"
                opts.query = "socket=connect&agent_id=${userData.id}&device=${AppSession.deviceType}&locale=${AppSession.locale}"
                AppSession.mSocket = IO.socket(WebConstant.API_URL, opts)
                // Automatic reconnection is off, so onCreate and onResume are what connect again
                // after the socket drops.
                AppSession.mSocket?.io()?.reconnection(false)

            }
        } catch (e: Exception) {
            // A failure here leaves mSocket null, so the safe calls in onCreate and onResume skip
            // all socket work.
            e.printStackTrace()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setLocale()

        Log.d("session Id", AppSession.socketUserId)

        val pm = this.getSystemService(Context.POWER_SERVICE) as PowerManager
        // SCREEN_DIM_WAKE_LOCK keeps the screen on, dimmed, while this activity holds the lock.
        mWakeLock =
            pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag")
        // The timeout of 10 * 60 * 1000 = 600,000 ms lets the lock release itself after ten
        // minutes, or onDestroy releases it.
        mWakeLock!!.acquire(10 * 60 * 1000L /*10 minutes*/)

        // connected() yields null when mSocket is null, so neither branch runs then. An already
        // connected socket does not join the room again and only refreshes the waiting queue.
        if (AppSession.mSocket?.connected() == true){
            getAllVisitorWaitingForChat()
        } else if (AppSession.mSocket?.connected() == false){
            // The listener is added before connect(), so the connect event cannot fire before it
            // is registered.
            AppSession.mSocket?.on(Socket.EVENT_CONNECT, onConnected)
            AppSession.mSocket?.connect()
        }
    }

    /**
     * Stores ANDROID_ID in AppSession.deviceId on every call, even when no language has been
     * saved.
     */
    protected fun setLocale() {
        val res = resources
        val dm = res.displayMetrics
        val conf = res.configuration
        val currentLanguage = AppPreferences.getInstance(this).getFromPreference(
            Constants.KEY_PREF_USER_LANGUAGE
        )
        AppSession.deviceId = Settings.Secure.getString(
            contentResolver,
            Settings.Secure.ANDROID_ID
        )
        // With no saved language, the configuration, AppSession.locale and isLocaleEnglish all
        // keep their current values.
        if (currentLanguage != null) {
            when (currentLanguage) {
                "ar"->{ conf.setLocale(Locale("ar")) //عربي
                                AppSession.locale="ar"
                                AppSession.isLocaleEnglish=false
                                }
                "en"-> {
                    conf.setLocale(Locale("en")) //english
                    AppSession.locale="en"
                    AppSession.isLocaleEnglish=true
                }
                else ->{ conf.setLocale(Locale("ar")) //عربي
                    AppSession.locale="ar"
                    AppSession.isLocaleEnglish=false
                }
            }
            // Applies the changed locale to this activity's resources, so strings loaded after
            // this call use it.
            res.updateConfiguration(conf, dm)

        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        val view = currentFocus
        if (view != null && (ev.action == MotionEvent.ACTION_UP || ev.action == MotionEvent.ACTION_MOVE) && view is EditText && !view.javaClass.name.startsWith(
                "android.webkit."
            )
        ) {
            val scrcoords = IntArray(2)
            view.getLocationOnScreen(scrcoords)
            val x = ev.rawX + view.left - scrcoords[0]
            val y = ev.rawY + view.top - scrcoords[1]
        }
        // The event is always passed on to the default dispatch, so touch and focus handling stay
        // the same.
        return super.dispatchTouchEvent(ev)
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    /**
     * Runs from onConnected once the socket is up. It sends the agent id, device and locale. Only
     * an acknowledgement with a non-null first argument goes on to load the waiting queue and the
     * connected visitors.
     */
    private fun joinGlobalUserRoom() {
        val userDetails = AppPreferences.getInstance(MyApplication.instance).userDetails
        if (userDetails != null) {
            val pushObject = JSONObject()
            pushObject.put("id", userDetails.id)
            pushObject.put("device", AppSession.deviceType)
            pushObject.put("locale", AppSession.locale)
            AppSession.mSocket!!.emit(
                "joinAgentsRoom",
                pushObject,
                Ack { args ->
                    var response: String? = null
                    if (args.isNotEmpty()) {
                        if (args[0] != null) {
                            response = args[0].toString()
                        }
                    }
                    if (response != null) {
                        try {
                            getAllVisitorWaitingForChat()
                            getAllUserConnectedWithAgent()
                            Log.d("Socket Agent ID", response.toString())
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    }
                })
        }
    }

    /**
     * Only an agent whose stored agentStatus is 0 sends the request. Any other status sends
     * nothing and leaves AppSession.userWaitingQueueList as it was.
     */
    private fun getAllVisitorWaitingForChat() {
        val userDetails =
            AppPreferences.getInstance(MyApplication.instance).userDetails

        val agentStatus = userDetails!!.agentStatus
        if (agentStatus == 0) {

            val pushObject = JSONObject()
            pushObject.put("company_id", userDetails.companyId)
            pushObject.put("device", AppSession.deviceType)
            pushObject.put("locale", AppSession.locale)
            AppSession.mSocket!!.emit(
                "visitorChattingQueueListings",
                pushObject,
                Ack { args ->
                    var response: String? = null
                    // This reply is read from the second acknowledgement argument, while the other
                    // two requests read the first. With fewer than two arguments the list is left
                    // untouched.
                    if (args.size > 1) {
                        if (args[1] != null) {
                            response = args[1].toString()

                        }
                    }
                    if (response != null) {
                        // A blank reply keeps the old list. A non-blank reply replaces it
                        // entirely, so an empty JSON array [] clears the queue.
                        if (!response!!.isBlank()) {
                            // The anonymous TypeToken subclass keeps the ArrayList<DrdshUser>
                            // element type available at runtime, which Gson needs to build
                            // DrdshUser objects.
                            val listOfUserType = object : TypeToken<ArrayList<DrdshUser>>() {

                            }.type
                            val listOfUser: ArrayList<DrdshUser> =
                            Gson().fromJson(response, listOfUserType)
                            AppSession.userWaitingQueueList.clear()
                            AppSession.userWaitingQueueList.addAll(listOfUser)
                        }

                    }
                })

        }

    }

    /**
     * Requests the visitors already chatting with this agent, keyed by the agent id rather than by
     * company id as the waiting-queue request is.
     */
    private fun getAllUserConnectedWithAgent() {
        val userDetails = AppPreferences.getInstance(MyApplication.instance).userDetails
        if (userDetails != null) {
            val pushObject = JSONObject()
            pushObject.put("agent_id", userDetails?.id)
            pushObject.put("device", AppSession.deviceType)
            pushObject.put("locale", AppSession.locale)
            AppSession.mSocket!!.emit(
                "getConnectedWithAgentVisitors",
                pushObject,
                Ack { args ->
                    var response: String? = null
                    if (args.isNotEmpty()) {
                        if (args[0] != null) {
                            response = args[0].toString()

                        }
                    }
                    if (response != null) {

                        if (!response!!.isBlank()) {
                            val listOfUserType = object : TypeToken<ArrayList<DrdshUser>>() {

                            }.type
                            val listOfUser: ArrayList<DrdshUser> =
                                Gson().fromJson(response, listOfUserType)
                            // An empty reply does not clear this list, unlike the waiting queue.
                            // For example, [] keeps the previous three entries, and only a
                            // non-empty array replaces them.
                            if (listOfUser.size > 0) {
                                AppSession.userConnectedQueueList.clear()
                                AppSession.userConnectedQueueList.addAll(listOfUser)
                            }
                        }

                    }
                })
        }
    }

    override fun onPause() {
        super.onPause()
        // Both flags are stored as the strings "0" and "1" rather than as booleans.
        AppPreferences.getInstance(MyApplication.appContext).saveInPreference("chatScreenActive",  "0")
        AppPreferences.getInstance(MyApplication.appContext).saveInPreference("chatNewRequest", "0")
        // The shared socket stays open for the agent's session, also in the background; logout
        // closes it.
    }
    override fun onResume() {
        super.onResume()
        AppSession.mSocket?.let {
            if (!it.connected()) {
                // onCreate may have registered it already; it stays on the socket once
                it.off(Socket.EVENT_CONNECT, onConnected)
                it.on(Socket.EVENT_CONNECT, onConnected)
                it.connect()
            }
            // These writes happen only when a shared socket exists. With a null socket, onResume
            // leaves chatScreenActive as it was.
            AppPreferences.getInstance(MyApplication.appContext).saveInPreference("chatScreenActive",  "1")
            AppPreferences.getInstance(MyApplication.appContext).saveInPreference("chatNewRequest", "0")
        }
    }
    override fun onDestroy() {
        super.onDestroy()
        // Removes only this instance's onConnected listener, because each activity creates its own
        // listener object.
        AppSession.mSocket?.off(Socket.EVENT_CONNECT, onConnected)
        // The isHeld check skips release after the ten-minute timeout has already freed the lock,
        // because releasing an unheld wake lock throws.
        if (mWakeLock?.isHeld == true) mWakeLock?.release()
    }
}
