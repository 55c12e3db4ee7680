/*
 * Keeps one socket.io connection, shared through AppSession.mSocket, alive for an agent whose
 * details are stored in AppPreferences. Construction creates the socket if there is none, onCreate
 * registers a connect listener and connects, and each connect event emits joinAgentsRoom.
 * onStartCommand returns START_STICKY and can promote the service to the foreground. onDestroy
 * broadcasts to Restarter, which starts the service again.
 */
package com.taltadex.drdsh.Services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import com.github.nkzawa.emitter.Emitter
import com.github.nkzawa.socketio.client.Ack
import com.github.nkzawa.socketio.client.IO
import com.taltadex.drdsh.R
import com.taltadex.drdsh.netUtils.WebConstant
import com.taltadex.drdsh.utils.AppPreferences
import com.taltadex.drdsh.utils.AppSession
import com.taltadex.drdsh.utils.MyApplication
import org.json.JSONException
import org.json.JSONObject

class SocketService : Service() {

    /**
     * Sends the stored user's id with the device type and locale from AppSession; with no stored
     * user nothing is sent. The ack's first argument, when present and non-null, is logged as the
     * agent id.
     */
    private fun joinGlobalUserRoom() {
        val user =
            AppPreferences.getInstance(MyApplication.instance).userDetails
        if (user != null) {
            val data = JSONObject()
            data.put("id", user.id)
            data.put("device", AppSession.deviceType)
            data.put("locale", AppSession.locale)
            // Only reached from onConnected, which onCreate registers on a non-null socket.
            AppSession.mSocket!!.emit("joinAgentsRoom", data, Ack { args ->
                val agentId =
                    if (args.size > 0 && args[0] != null) args[0].toString() else null
                if (agentId != null) {
                    try {
                        Log.d("Socket Agent ID ", agentId)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            })
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Started by Restarter through startForegroundService, it must show itself as a foreground
        // service. The system recreates a sticky service with a null intent.
        if (intent?.getBooleanExtra(FOREGROUND, false) == true && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(NotificationChannel(FOREGROUND, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW))
            // The FOREGROUND constant doubles as the channel id, and the notification uses id 1.
            startForeground(1, NotificationCompat.Builder(this, FOREGROUND).setSmallIcon(R.drawable.logo_round)
                .setContentTitle(getString(R.string.app_name)).build())
        }
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    /**
     * Runs at construction, before onCreate. A socket is made only if AppSession has none and a
     * user is stored. If IO.socket throws, the error is printed and mSocket stays null, so
     * onCreate then does nothing.
     */
    init {
        try {
            if (AppSession.mSocket == null && AppPreferences.getInstance(MyApplication.instance).userDetails != null) {
                AppSession.mSocket = IO.socket(WebConstant.SOCKET_URL)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * A single listener instance is kept as a field and passed to on().
     */
    private val onConnected = Emitter.Listener { joinGlobalUserRoom() }

    override fun onCreate() {
        super.onCreate()
        // A socket that is already connected is left alone, so a new instance adds no second
        // connect listener.
        if (AppSession.mSocket != null && !AppSession.mSocket!!.connected()) {
            AppSession.mSocket!!.on("connect", onConnected)
            AppSession.mSocket!!.connect()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Restarter starts the service again while an agent is logged in
        if (AppPreferences.getInstance(this).userDetails != null) sendBroadcast(Intent(this, Restarter::class.java))
    }

    companion object {
        /**
         * Used both as the intent extra key and as the notification channel id.
         */
        const val FOREGROUND = "foreground"
    }
}
