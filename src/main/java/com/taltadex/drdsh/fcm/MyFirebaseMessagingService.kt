/*
 * Receives Firebase Cloud Messaging pushes and turns chat events into system notifications for a
 * logged-in agent. onMessageReceived checks for a data payload and saved user details.
 * sendPushNotification then decodes the JSON in "extraData" into a Notifications object and picks
 * a target activity by its socketEvent. The chosen intent goes to showSmallNotification, which
 * sets up "channel_1" on newer Android versions and posts the alert. onNewToken stores each
 * refreshed token in AppPreferences.
 */
package com.taltadex.drdsh.fcm

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.taltadex.drdsh.R
import com.taltadex.drdsh.activity.ChatActivity
import com.taltadex.drdsh.activity.HomeActivity
import com.taltadex.drdsh.model.Agent
import com.taltadex.drdsh.model.DrdshUser
import com.taltadex.drdsh.models.Notifications
import com.taltadex.drdsh.utils.AppPreferences
import com.taltadex.drdsh.utils.MyApplication

class MyFirebaseMessagingService : FirebaseMessagingService() {
    private var agent: Agent? = null
    /**
     * Holds the latest token only for this service object; the persisted copy is the one written
     * in onNewToken.
     */
    var fcmToken: String = ""
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.from)
        // Only data messages are handled, and only while user details are saved; otherwise the
        // push is logged and dropped.
        if (remoteMessage.data.isNotEmpty()) {
            Log.d(TAG, "Message data payload: " + remoteMessage.data)
            if (AppPreferences.getInstance(applicationContext).userDetails != null) {
                agent = AppPreferences.getInstance(applicationContext).userDetails
                sendPushNotification(remoteMessage.data)
            }
        }
        // A notification payload is only logged; no notification is built from it here.
        if (remoteMessage.notification != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.notification!!.body)
        }
    }


    /**
     * Parses the "extraData" payload and shows a notification for new chat requests
     * and for visitor messages outside the currently open chat window.
     */

    private fun sendPushNotification(hashMap: Map<String, String>) {
        Log.e(TAG, hashMap.toString())
        // A message produces no notification if it has no "extraData" field or if its decoded
        // socketEvent is null or is neither of the two handled events.
        if (hashMap["extraData"] != null) {
            val gson = Gson()
            val type = object : TypeToken<Notifications?>() {}.type
            val notifications = gson.fromJson<Notifications>(hashMap["extraData"], type)
            if (notifications.socketEvent != null)
                when (notifications.socketEvent) {
                    "newChatRequest" -> {
                        // Both handled events read notifications.data with !!, so they expect the
                        // payload to carry a data object. Each extra is converted with toString,
                        // which stores the text "null" for a missing field instead of leaving the
                        // extra out.
                        var intent: Intent = Intent(this, HomeActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        intent.addCategory(Intent.CATEGORY_HOME)
                        intent.putExtra("visitorMessageId", notifications.data!!.visitorMessageId.toString())
                        intent.putExtra("id", notifications.data!!.id.toString())
                        intent.putExtra("name", notifications.data!!.name.toString())
                        intent.putExtra("email", notifications.data!!.email.toString())
                        intent.putExtra("ip_address", notifications.data!!.ip_address.toString())
                        intent.putExtra("country", notifications.data!!.country.toString())
                        intent.putExtra("company_id", notifications.data!!.companyId.toString())
                        intent.putExtra("browser", notifications.data!!.browser.toString())
                        showSmallNotification(notifications.title, notifications.message, intent)
                    }
                    "visitorSendNewMessage" -> {
                        // The alert is skipped when the stored active chat window id equals this
                        // message's visitorMessageId, so a message for the chat already on screen
                        // does not also notify. For any other chat, the intent opens ChatActivity
                        // with the visitor ids and uses the title as the name.
                        if (AppPreferences.getInstance(MyApplication.appContext)!!.chatWindowActiveStatus != notifications.data?.visitorMessageId.toString()) {
                            val drdshUser = DrdshUser()
                            drdshUser.visitorMessageId = notifications.data!!.visitorMessageId.toString()
                            val intent = Intent(this, ChatActivity::class.java)
                            intent.putExtra("visitorMessageId", notifications.data!!.visitorMessageId.toString())
                            intent.putExtra("id", notifications.data!!.visitorId!!.id.toString())
                            intent.putExtra("name", notifications.title.toString())
                            showSmallNotification(notifications.title, notifications.message, intent)

                        }
                    }

                }
        }
    }

    /**
     * Shows a notification with the given title and message that opens the given intent.
     */
    fun showSmallNotification(title: String?, message: String?, intent: Intent) {

        val flag: Int
        // On API 31 and later a PendingIntent must state its mutability, so FLAG_MUTABLE is added
        // there; FLAG_UPDATE_CURRENT gives each notification's intent its own extras.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            flag = PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        else
            flag = PendingIntent.FLAG_UPDATE_CURRENT

        val pendingIntent = PendingIntent.getActivity(this, 0, intent, flag)

        val mBuilder: NotificationCompat.Builder = NotificationCompat.Builder(applicationContext)
        val notification: Notification

        val notificationManager: NotificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // The channel is created on every call; Android keeps the importance, lights and
            // vibration settings from the first creation of "channel_1" and afterwards updates
            // only its name and description.
            val notificationChannel: NotificationChannel = NotificationChannel(
                    "channel_1",
                    getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_DEFAULT)
            notificationChannel.description = message
            notificationChannel.enableLights(true)
            notificationChannel.lightColor = Color.GREEN
            notificationChannel.setShowBadge(true)
            notificationChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            notificationChannel.enableVibration(true)
            // The pattern alternates wait and vibrate durations in milliseconds, beginning with a
            // wait.
            notificationChannel.vibrationPattern = longArrayOf(100, 200, 300, 400, 500, 400, 300, 200, 400)
            notificationManager.createNotificationChannel(notificationChannel)
            // Removes every notification this app is showing before the new one is posted, so on
            // API 26 and later only the latest alert stays visible.
            notificationManager.cancelAll()
        }

        // setSmallIcon is called twice and the later call wins, so logo_round is the icon shown;
        // setChannelId ties the notification to the channel created above.
        notification = mBuilder.setSmallIcon(R.drawable.logo).setTicker(title).setWhen(0)
                .setAutoCancel(true)
                .setColor(resources.getColor(R.color.colorWhite))
                .setContentIntent(pendingIntent).setContentTitle(title)
                .setContentText(message).setDefaults(NotificationCompat.DEFAULT_ALL)
                .setSmallIcon(R.drawable.logo_round)
                .setLargeIcon(BitmapFactory.decodeResource(resources, R.drawable.logo_round))
                .setChannelId("channel_1").build()

        // The id is the current time in milliseconds truncated to Int, so successive calls
        // normally get different ids and do not replace one another.
        notificationManager.notify(System.currentTimeMillis().toInt(), notification)
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.d(TAG, "Rereshed token: $token")
        fcmToken = token
        // Saving under KEY_FCM_TOKEN keeps the token available to other code after this service is
        // destroyed, which the fcmToken field does not.
        AppPreferences.getInstance(applicationContext)!!.saveInPreference(AppPreferences.KEY_FCM_TOKEN, token)
    }

    companion object {
        val TAG = "MyFirebaseMsgService"
        val ID_BIG_NOTIFICATION = 234
        val ID_SMALL_NOTIFICATION = 235
    }
}
