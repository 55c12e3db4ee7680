/*
 * Every test in the JVM shares one server. pointAppAtServer sets the system property before the
 * application is created. freshDevice resets the server and the app's static state before each
 * test, and closeSockets drops every socket afterwards. The helpers log an agent in, open Home,
 * open chats on the server, lay out lists and pages, and connect visitor sockets or extra agent
 * sockets. Every wait runs the main looper so the app's callbacks fire.
 */
package com.taltadex.drdsh

import android.app.Activity
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import chatserver.ChatServer
import com.github.nkzawa.socketio.client.IO
import com.github.nkzawa.socketio.client.Socket
import com.taltadex.drdsh.activity.HomeActivity
import com.taltadex.drdsh.model.Agent
import com.taltadex.drdsh.utils.AppPreferences
import com.taltadex.drdsh.utils.AppSession
import com.google.gson.Gson
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.BeforeClass
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Each test gets a fresh device (an ANDROID_ID, no preferences or socket from the last test) and
 * the chat server from stubs/server in its start state; the app is pointed at it.
 */
abstract class AppTestBase {
    companion object {
        /**
         * Started on first use and never stopped, so every test class in the JVM talks to the same
         * server.
         */
        val server: ChatServer by lazy { ChatServer().start() }

        /** Before the application starts, so MyApplication reads it. */
        @JvmStatic
        @BeforeClass
        fun pointAppAtServer() {
            System.setProperty("drdsh.server", server.url)
        }
    }

    val app get() = RuntimeEnvironment.getApplication()
    private val sockets = ArrayList<Socket>()

    @Before
    fun freshDevice() {
        server.reset()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "test-device")
        // Sets the private static fields of AppPreferences to null through reflection, so no
        // instance cached by the previous test stays.
        for (name in listOf("mPreferences", "mEditor", "mInstance")) {
            AppPreferences::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        // AppSession keeps these lists in static fields, which outlive a single test.
        AppSession.userWaitingQueueList.clear()
        AppSession.arrCannedMessage = ArrayList()
    }

    @After
    fun closeSockets() {
        sockets.forEach { it.close() }
        // off removes the app's listeners before close, so a late event cannot reach code from a
        // finished test.
        AppSession.mSocket?.off()
        AppSession.mSocket?.close()
        AppSession.mSocket = null
    }

    /** Stores the agent as a login would: its details and a token the server knows. */
    fun loggedIn(agentId: String = "a1"): Agent {
        // The server's own mapper serialises the agent, and Gson reads it back into the app's
        // Agent model.
        val json = server.locked { server.mapper.writeValueAsString(server.publicAgent(server.agent(agentId)!!)) }
        val agent = Gson().fromJson(json, Agent::class.java)
        AppPreferences.getInstance(app).saveUserDetails(agent)
        // The token is also registered on the server so that the interceptor's Bearer header is
        // accepted; for a1 it is token-a1.
        val token = "token-$agentId"
        server.locked { server.tokens[token] = agentId }
        AppPreferences.getInstance(app).saveUserToken(token)
        return agent
    }

    /** The stored agent's socket has joined on the server. */
    fun agentOnline() = server.locked { server.onlineAgentIds().contains("a1") }

    /** Home as the app opens it for the stored agent, once its socket has joined. */
    fun home(intent: android.content.Intent? = null): HomeActivity = homeController(intent).get()

    /** The same, for a test that drives Home's lifecycle. */
    fun homeController(intent: android.content.Intent? = null) =
        Robolectric.buildActivity(HomeActivity::class.java, intent).setup().also { waitUntil("agent online") { agentOnline() } }

    /** Puts the visitor in a chat with the agent on the server, as an accepted request would. */
    fun openChat(visitorId: String, agentId: String = "a1"): String = server.locked {
        val v = server.visitor(visitorId)!!
        val c = server.session(v)
        // Sets the session to chatting, with the agent and a start time, sets the visitor status
        // to 2, and adds a first message. The session's _id is returned for later calls.
        c["status"] = "chatting"; c["agent_id"] = agentId; c["chatStartedAt"] = ChatServer.now()
        v["status"] = 2
        server.addMessage(c, "2", "Hello from $visitorId")
        c["_id"] as String
    }

    /** The visitor as the app's lists hold it. */
    fun user(visitorId: String): com.taltadex.drdsh.model.DrdshUser =
        Gson().fromJson(server.locked { server.mapper.writeValueAsString(server.visitorUser(server.visitor(visitorId)!!)) },
            com.taltadex.drdsh.model.DrdshUser::class.java)

    /** Another socket of an agent's, as on a second device. */
    fun agentSocket(agentId: String): Socket {
        // forceNew gives this socket its own connection instead of sharing one with the app's
        // socket.
        val socket = IO.socket(server.url, IO.Options().apply { forceNew = true; path = ChatServer.CONTEXT; query = "agent_id=$agentId" })
        sockets.add(socket)
        socket.connect()
        waitUntil("agent socket") { socket.connected() }
        return socket
    }

    /** Lays the list out so its rows exist, and returns them. */
    fun rows(list: RecyclerView): List<View> {
        // A 480 by 4000 pixel size lets the RecyclerView create and bind many rows at once, which
        // a list with no size would not do.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 4000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /** Lays the pager out so its pages exist, and returns their views. */
    fun pages(pager: androidx.viewpager.widget.ViewPager): List<View> {
        pager.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY))
        pager.layout(0, 0, 480, 400)
        return (0 until pager.childCount).map { pager.getChildAt(it) }
    }

    fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    /** Runs the main looper until the condition holds (the server and sockets work on their own threads). */
    fun waitUntil(what: String = "condition", seconds: Int = 20, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (true) {
            // Idling runs everything posted to the main looper, including the Retrofit callbacks
            // that APIClient posts there.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    fun <T : Activity> nextStarted(from: Activity, type: Class<T>): android.content.Intent {
        // Takes the next started intent off the queue and fails unless its component is the
        // expected class.
        val intent = shadowOf(from).nextStartedActivity
        if (intent?.component?.className != type.name) fail("expected ${type.simpleName}, got $intent")
        return intent
    }

    /** A website visitor on the chat server, through the same socket.io client the app uses. */
    inner class Visitor(val id: String) {
        val events = CopyOnWriteArrayList<Pair<String, Any?>>()
        val socket: Socket = IO.socket(server.url, IO.Options().apply {
            forceNew = true
            path = ChatServer.CONTEXT
            query = "visitor_id=$id"
        })

        init {
            sockets.add(socket)
            // Each listed event is recorded with its first argument, or null when it has none, in
            // the order it arrives.
            for (e in listOf("chatAccepted", "newAgentMessage", "agentTyping", "messageDelivered", "messageRead", "chatEnded",
                    "chatTransferred", "invited", "blocked", "maxWaitTimeExceeded", "messageSaved")) {
                socket.on(e) { args -> events.add(e to args.getOrNull(0)) }
            }
            var open = false
            socket.on(Socket.EVENT_CONNECT) { open = true }
            socket.connect()
            // Ready only when the client has connected and the server has marked the visitor
            // online.
            waitUntil("visitor $id online") { open && server.locked { server.visitor(id)!!["online"] == true } }
        }

        /**
         * The pairs become one JSON object, so emit("x", "a" to 1) sends {"a":1}.
         */
        fun emit(event: String, vararg pairs: Pair<String, Any?>) = socket.emit(event, JSONObject(mapOf(*pairs)))
        fun received(event: String) = events.filter { it.first == event }.map { it.second }
    }
}
