/*
 * Drives the push-message service and the socket service under Robolectric, and checks what the
 * agent sees. Each push is built as a RemoteMessage whose single extraData entry holds a JSON
 * envelope, and it is handed straight to onMessageReceived. The posted notification's content
 * intent is then read back from the shadow NotificationManager. Tests that expect a notification
 * call loggedIn() first, because with no agent stored nothing is posted. The socket tests follow
 * the service from the start that HomeActivity asks for, through its own connection and its
 * destroy broadcast, to Restarter and a sticky foreground restart.
 */
package com.taltadex.drdsh

import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.view.View
import com.google.firebase.messaging.RemoteMessage
import com.taltadex.drdsh.Services.Restarter
import com.taltadex.drdsh.Services.SocketService
import com.taltadex.drdsh.activity.ChatActivity
import com.taltadex.drdsh.activity.HomeActivity
import com.taltadex.drdsh.fcm.MyFirebaseMessagingService
import com.taltadex.drdsh.utils.AppPreferences
import com.taltadex.drdsh.utils.AppSession
import com.taltadex.drdsh.utils.Constants
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Push messages and the socket service. */
@RunWith(RobolectricTestRunner::class)
class BackgroundTest : AppTestBase() {

    /**
     * Read fresh on every access through the getter, so a check made after a later push sees that
     * push's effect. Two pushes that share one notification leave a single entry.
     */
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    /**
     * Wraps the payload in the envelope the service reads under extraData: socketEvent picks the
     * kind of notification, title and message are fixed, and data carries the event payload as a
     * nested JSON object. A new service instance is created for every push.
     */
    private fun push(event: String, data: Map<String, Any>) {
        val extra = JSONObject(mapOf("socketEvent" to event, "title" to "Karim Said", "message" to "Hello?", "data" to JSONObject(data)))
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        service.onMessageReceived(RemoteMessage.Builder("agent@fcm").addData("extraData", extra.toString()).build())
    }

    /**
     * Chat request for visitor v2 in chat m9. Another test uses + to override only the visitor id,
     * chat id and name, which keeps every other entry.
     */
    private val request = mapOf("visitor_message_id" to "m9", "_id" to "v2", "name" to "Karim Said", "email" to "karim@mail.example",
        "ip_address" to "203.0.113.25", "country" to "Egypt", "company_id" to "c100", "browser" to "Firefox")

    @Test
    fun newChatRequestNotificationOpensHomeWithTheRequest() {
        loggedIn()
        push("newChatRequest", request)
        // savedIntent is the Intent wrapped by the notification's PendingIntent, so home is built
        // from exactly what a tap would deliver.
        val intent = shadowOf(notifications.single().contentIntent).savedIntent
        assertEquals(HomeActivity::class.java.name, intent.component!!.className)
        val home = Robolectric.buildActivity(HomeActivity::class.java, intent).setup().get()
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.cvRecentRequest).visibility)
        assertEquals("v2", home.arrayNewRequest.single().id)
        assertEquals("m9", home.arrayNewRequest.single().visitorMessageId)
    }

    @Test
    fun newMessageNotificationOpensThatChatUnlessItIsOpen() {
        loggedIn()
        // A message payload names its chat by visitor_message_id and its visitor by the nested
        // visitor_id._id. The notification intent must carry these as visitorMessageId and id.
        val message = mapOf("visitor_message_id" to "m9", "_id" to "msg1", "visitor_id" to mapOf("_id" to "v2"))
        push("visitorSendNewMessage", message)
        val intent = shadowOf(notifications.single().contentIntent).savedIntent
        assertEquals(ChatActivity::class.java.name, intent.component!!.className)
        assertEquals("m9", intent.getStringExtra("visitorMessageId"))
        assertEquals("v2", intent.getStringExtra("id"))

        // Once m9 is marked as the chat window in view, the second push for it posts nothing new,
        // so the count stays at one.
        AppPreferences.getInstance(app).setChatWindowActive("m9")
        push("visitorSendNewMessage", message)
        assertEquals(1, notifications.size)
    }

    @Test
    fun eachNotificationOpensItsOwnRequestOrChat() {
        loggedIn()
        push("newChatRequest", request)
        // A second request, for v1 in chat m8, replaces the first notification, so the single
        // notification now opens v1.
        push("newChatRequest", request + mapOf("visitor_message_id" to "m8", "_id" to "v1", "name" to "Lina Haddad"))
        assertEquals("v1", shadowOf(notifications.single().contentIntent).savedIntent.getStringExtra("id"))
        push("visitorSendNewMessage", mapOf("visitor_message_id" to "m9", "_id" to "msg1", "visitor_id" to mapOf("_id" to "v2")))
        push("visitorSendNewMessage", mapOf("visitor_message_id" to "m8", "_id" to "msg2", "visitor_id" to mapOf("_id" to "v1")))
        // After messages for m9 and then m8, the one message notification points at m8, the
        // latest.
        assertEquals("m8", shadowOf(notifications.single().contentIntent).savedIntent.getStringExtra("visitorMessageId"))
    }

    @Test
    fun nothingIsPostedWithoutAnAgentAndANewTokenIsKept() {
        // With no loggedIn() call, no agent is stored and the push posts nothing.
        push("newChatRequest", request)
        assertTrue(notifications.isEmpty())
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get().onNewToken("fcm-token-2")
        // onNewToken stores the token in AppPreferences under Constants.KEY_FCM_TOKEN, where it is
        // read back.
        assertEquals("fcm-token-2", AppPreferences.getInstance(app).getFromPreference(Constants.KEY_FCM_TOKEN))
    }

    @Test
    fun socketServiceRunsForTheSessionAndIsRestarted() {
        loggedIn()
        val home = home()
        // Opening home must ask for SocketService. The started intent is kept so that the service
        // built below gets the same extras.
        val started = shadowOf(home).nextStartedService
        assertEquals(SocketService::class.java.name, started.component!!.className)

        // the service on its own socket joins the agents room on connect
        AppSession.mSocket?.close()
        AppSession.mSocket = null
        // With the session socket closed and cleared and the server reset, agentOnline() can only
        // turn true through the service's own new connection.
        server.reset()
        val service = Robolectric.buildService(SocketService::class.java, started).create()
        waitUntil("joined") { agentOnline() }
        assertTrue(AppSession.mSocket!!.connected())

        // destroyed, it asks Restarter to start it again
        service.destroy()
        // Destroying the service sends a broadcast addressed to Restarter. The last broadcast is
        // taken and delivered by hand to Restarter's onReceive, which must start SocketService
        // again.
        val broadcast = shadowOf(app).broadcastIntents.last()
        assertEquals(Restarter::class.java.name, broadcast.component!!.className)
        Restarter().onReceive(app, broadcast)
        val restart = shadowOf(app).nextStartedService
        assertEquals(SocketService::class.java.name, restart.component!!.className)
        // started that way, it runs as a foreground service; recreated by the system, it gets no intent
        val again = Robolectric.buildService(SocketService::class.java, restart).create().startCommand(0, 1).get()
        assertNotNull(shadowOf(again).lastForegroundNotification)
        // The cast to Service calls onStartCommand directly, so its return value can be checked
        // for a start with a null intent.
        assertEquals(Service.START_STICKY, (again as Service).onStartCommand(null, 0, 2))
    }

    @Test
    fun aPausedHomeStillGetsRequests() {
        loggedIn()
        val controller = homeController()
        // pause().stop() puts home in the background in Android's order. The request must still
        // reach arrayNewRequest through the socket.
        controller.pause().stop()
        Visitor("v2").emit("requestChat", "subject" to "Refund")
        waitUntil("request reaches the agent in the background") { controller.get().arrayNewRequest.size == 1 }
        assertTrue(agentOnline())
    }

    @Test
    fun afterLogoutTheServiceIsNotRestarted() {
        loggedIn()
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.callLogoutWebService()
        waitUntil("logged out") { AppPreferences.getInstance(app).userDetails == null }
        // The broadcast count is taken after logout has cleared userDetails. Destroying a fresh
        // SocketService must then add no restart broadcast.
        val broadcasts = shadowOf(app).broadcastIntents.size
        Robolectric.buildService(SocketService::class.java).create().destroy()
        assertEquals(broadcasts, shadowOf(app).broadcastIntents.size)
    }
}
