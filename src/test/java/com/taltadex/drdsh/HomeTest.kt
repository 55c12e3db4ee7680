/*
 * Checks the agent's home screen. It covers the open-chat list with its online count and empty
 * state, queued chat requests that arrive at start or after a fresh login, pull-to-refresh, live
 * socket events, status changes, reopening the screen, the drawer and the update dialog. Tests
 * build HomeActivity through home() or homeController(), act as visitors and other agents through
 * their sockets, and wait on the UI or on server state read inside server.locked. Several tests
 * step an old and a new screen through Android's lifecycle order by hand, to check that events and
 * wake locks move to the screen that remains.
 */
package com.taltadex.drdsh

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.taltadex.drdsh.activity.AppVersionCheckAck
import com.taltadex.drdsh.activity.BlockedListsActivity
import com.taltadex.drdsh.activity.CannedMessagesActivity
import com.taltadex.drdsh.activity.HomeActivity
import com.taltadex.drdsh.activity.LoadHistoryOfUserAck
import com.taltadex.drdsh.activity.LoginActivity
import com.taltadex.drdsh.activity.OfflineMessageActivity
import com.taltadex.drdsh.activity.QueueActivity
import com.taltadex.drdsh.activity.SplashActivity
import com.taltadex.drdsh.activity.VisitorHomeListActivity
import com.taltadex.drdsh.activity.VisitorListActivity
import com.taltadex.drdsh.utils.AppPreferences
import com.taltadex.drdsh.utils.AppSession
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowPowerManager
import java.util.concurrent.TimeUnit

/** The home screen. */
@RunWith(RobolectricTestRunner::class)
class HomeTest : AppTestBase() {

    private fun chatList(home: HomeActivity) = home.findViewById<RecyclerView>(R.id.recycler)

    @Test
    fun listShowsOpenChatsOnlineCountAndEmptyState() {
        loggedIn()
        val empty = home()
        // Two visitors are online at start, so the count reads 2 while no chat is open, and the
        // empty state shows no_ongoing_chats.
        waitUntil("online count") { empty.findViewById<TextView>(R.id.tvVisitors).text == "2" }
        assertEquals(View.VISIBLE, empty.findViewById<View>(R.id.llNoDataFound).visibility)
        assertEquals(empty.getString(R.string.no_ongoing_chats), empty.findViewById<TextView>(R.id.tvNoDataMsg).text)

        openChat("v1")
        // A second home is built after openChat so that it loads the new chat when it is created.
        val home = home()
        waitUntil("chat row") { chatList(home).adapter!!.itemCount == 1 }
        assertEquals("Lina Haddad", text(rows(chatList(home))[0], R.id.tvFullUserName))
        assertEquals(View.GONE, home.findViewById<View>(R.id.llNoDataFound).visibility)
        // a tap opens the chat
        rows(chatList(home))[0].performClick()
        assertEquals("v1", (shadowOf(home).nextStartedActivity.getSerializableExtra("currDrdshUser") as com.taltadex.drdsh.model.DrdshUser).id)
    }

    @Test
    fun requestsWaitingAtStartShowOnHome() {
        loggedIn()
        val visitor = Visitor("v2")
        visitor.emit("requestChat", "subject" to "Refund")
        // The request must be queued on the server before the splash screen starts. It is then
        // loaded into AppSession.userWaitingQueueList when the socket connects.
        waitUntil("queued") { server.locked { server.chats.any { it["status"] == "queued" } } }
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        waitUntil("queue loaded on connect") { AppSession.userWaitingQueueList.isNotEmpty() }
        // Three seconds of idling let the splash screen go on to start home.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        val home = home(nextStarted(splash, HomeActivity::class.java))
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.cvRecentRequest).visibility)
        // One queued request gives one page in the request pager.
        assertEquals(1, home.findViewById<ViewPager>(R.id.vpHome).adapter!!.count)
        assertEquals("v2", home.arrayNewRequest[0].id)
    }

    @Test
    fun requestsWaitingBeforeAFreshLoginShowOnHome() {
        Visitor("v2").emit("requestChat", "subject" to "Refund")
        waitUntil("queued") { server.locked { server.chats.any { it["status"] == "queued" } } }
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.etUserName).setText("sara")
        login.findViewById<EditText>(R.id.etPassword).setText("Sara2026")
        // Logging in through the form must still show the request that was queued beforehand.
        login.findViewById<View>(R.id.btnLogin).performClick()
        waitUntil("logged in") { shadowOf(login).peekNextStartedActivity() != null }
        val home = home(nextStarted(login, HomeActivity::class.java))
        waitUntil("request card") { home.findViewById<View>(R.id.cvRecentRequest).visibility == View.VISIBLE }
        // the queue comes again on every join; the request still shows once
        Thread.sleep(500)
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("v2"), home.arrayNewRequest.map { it.id })
        assertEquals(1, home.findViewById<ViewPager>(R.id.vpHome).adapter!!.count)
    }

    @Test
    fun pullToRefreshReloadsTheOpenChats() {
        loggedIn()
        val home = home()
        waitUntil("first replies") { home.findViewById<TextView>(R.id.tvVisitors).text == "2" }
        openChat("v1")
        val refresh = home.findViewById<SwipeRefreshLayout>(R.id.refresh)
        // The refresh listener is read from SwipeRefreshLayout's private mListener field by
        // reflection, so onRefresh can be called as a pull would.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(refresh)
        (listener as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitUntil("chat reloaded") { home.arrayUserListing.map { it.id } == listOf("v1") }
        assertEquals(false, refresh.isRefreshing)
        // with no chat left on the server the list empties
        server.locked { server.endChat(server.chat(server.visitor("v1")!!["visitor_message_id"])!!) }
        listener.onRefresh()
        waitUntil("emptied") { home.arrayUserListing.isEmpty() && home.findViewById<View>(R.id.llNoDataFound).visibility == View.VISIBLE }
    }

    @Test
    fun liveEventsChangeTheList() {
        loggedIn()
        openChat("v1"); openChat("v2")
        val lina = Visitor("v1")
        val karim = Visitor("v2")
        val home = home()
        waitUntil("two chats") { home.arrayUserListing.size == 2 }
        val first = home.arrayUserListing[0].id
        // The initial row order is not fixed, so the test uses whichever visitor is not on top to
        // show a message moving its row up.
        val other = if (first == "v1") karim else lina

        // a visitor's message raises the row's unread count, moves it to the top, and is reported delivered
        other.emit("sendMessage", "message" to "Are you there?")
        waitUntil("message on home") { home.arrayUserListing[0].id == other.id && home.arrayUserListing[0].messageUnRead == 1 }
        assertEquals("Are you there?", text(rows(chatList(home))[0], R.id.tvLastMessage))
        assertEquals("1", text(rows(chatList(home))[0], R.id.tvUnreadCount))
        waitUntil("delivered report") { other.received("messageDelivered").isNotEmpty() }

        // an agent's message the visitor received marks the row delivered
        val sent = server.locked { server.addMessage(server.chat(server.visitor(other.id)!!["visitor_message_id"])!!, "1", "Yes") }
        other.emit("delivered", "_id" to sent["_id"])
        waitUntil("delivered on home") { home.arrayUserListing.first { it.id == other.id }.deliveredAt?.isNotEmpty() == true }

        // visitors coming online and going offline change the count
        val huda = Visitor("v3")
        // v3 coming online raises the count from 2 to 3, and closing its socket brings it back to
        // 2.
        waitUntil("count up") { home.findViewById<TextView>(R.id.tvVisitors).text == "3" }
        huda.socket.close()
        waitUntil("count down") { home.findViewById<TextView>(R.id.tvVisitors).text == "2" }

        // the visitor ending the chat drops the row
        lina.emit("endChat")
        waitUntil("row dropped") { home.arrayUserListing.none { it.id == "v1" } }

        // a chat transferred to this agent is added (buildConversationUI)
        val huda2 = Visitor("v3")
        // v3's chat is opened for agent a2. a2's transferVisitorToOther event, naming a1 as the
        // new agent, adds v3 to this list.
        openChat("v3", "a2")
        agentSocket("a2").emit("transferVisitorToOther", JSONObject(mapOf("new_agent_id" to "a1", "vid" to "v3", "agent_id" to "a2")))
        waitUntil("transferred in") { home.arrayUserListing.any { it.id == "v3" } }

        // this agent ending a chat on another device refreshes the whole list (connectedWithAgentVisitors)
        agentSocket("a1").emit("agentEndChatSession", JSONObject(mapOf("vid" to "v3", "agent_id" to "a1")))
        // Only v2 remains, since v1 ended its chat earlier and v3's session has now ended. v3's
        // visitor also receives chatEnded.
        waitUntil("list refreshed") { home.arrayUserListing.map { it.id } == listOf("v2") }
        assertTrue(huda2.received("chatEnded").isNotEmpty())
    }

    @Test
    fun statusChangeIsSavedShownAndStopsRequests() {
        loggedIn()
        val home = home()
        home.findViewById<View>(R.id.llStatus).performClick()
        val sheet = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.rvDialog)
        // The status sheet's second row sets agent status 1, which is saved both in preferences
        // and on the server, and the screen reopens itself.
        rows(sheet)[1].performClick()
        waitUntil("reopened") { shadowOf(home).peekNextStartedActivity() != null }
        assertEquals(1, AppPreferences.getInstance(app).userDetails!!.agentStatus)
        assertEquals(1, server.locked { server.agent("a1")!!["agent_status"] })
        val away = home(nextStarted(home, HomeActivity::class.java))
        home.finish(); Robolectric.buildActivity(HomeActivity::class.java).get() // the old screen goes
        assertEquals(away.getString(R.string.away), away.findViewById<TextView>(R.id.tvStatus).text)
        Visitor("v2").emit("requestChat", "subject" to "Refund")
        waitUntil("request queued") { server.locked { server.chats.any { it["status"] == "queued" } } }
        // Once the agent is away, neither the old nor the new screen may add the queued request,
        // checked after a second of idling.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertTrue(away.arrayNewRequest.isEmpty() && home.arrayNewRequest.isEmpty())
    }

    @Test
    fun reopenedHomeGetsTheEvents() {
        loggedIn()
        val controller = homeController()
        val old = controller.get()
        // HomeActivity.open starts a fresh home from the old one. The old screen then pauses,
        // stops and is destroyed in Android's order, and its wake lock must end up released.
        HomeActivity.open(old)
        controller.pause()
        val fresh = home(nextStarted(old, HomeActivity::class.java))
        controller.stop().destroy()
        assertFalse(old.mWakeLock!!.isHeld)
        Visitor("v2").emit("requestChat", "subject" to "Refund")
        waitUntil("request on the new screen") { fresh.arrayNewRequest.size == 1 }
        // The request reaches only the new screen, so the destroyed one no longer takes events.
        assertTrue(old.arrayNewRequest.isEmpty())
    }

    @Test
    fun theSocketStaysConnectedThroughDrawerScreensAndBack() {
        loggedIn()
        val controller = homeController()
        val home = controller.get()
        // Queue settings is opened twice, around the visitor list, to show that returning home
        // more than once keeps the socket and home's listeners working.
        for ((entry, screen) in listOf(R.id.llQueueSettings to QueueActivity::class.java,
                R.id.llOnlineVisitor to VisitorListActivity::class.java, R.id.llQueueSettings to QueueActivity::class.java)) {
            home.findViewById<View>(R.id.ivHomeMenu).performClick()
            ShadowDialog.getLatestDialog().findViewById<View>(entry).performClick()
            // in Android's order: the old screen pauses, the new one is set up, the old one stops
            controller.pause()
            val other = Robolectric.buildActivity(screen, nextStarted(home, screen)).setup()
            controller.stop()
            other.pause()
            controller.restart().start().resume()
            other.stop().destroy()
            // the closed screen's wake lock is let go
            assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
            // Half a second of idling between rounds runs the work posted by the lifecycle
            // changes.
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        }
        Visitor("v2").emit("requestChat", "subject" to "Refund")
        waitUntil("request on Home") { home.arrayNewRequest.size == 1 }
        // After the round trips the shared socket must still be connected and the agent online.
        assertTrue(AppSession.mSocket!!.connected() && agentOnline())
    }

    @Test
    fun drawerShowsTheAgentAndOpensEachScreen() {
        loggedIn()
        val home = home()
        home.findViewById<View>(R.id.ivHomeMenu).performClick()
        val drawer = ShadowDialog.getLatestDialog()
        assertEquals("Sara Nabil", drawer.findViewById<TextView>(R.id.tvUsername).text)
        // The drawer shows the agent's name, and the picture is waited for because it can load
        // after the drawer opens.
        waitUntil("picture") { drawer.findViewById<ImageView>(R.id.userImage).drawable != null }
        val entries = mapOf(R.id.llQueueSettings to QueueActivity::class.java, R.id.llOnlineVisitor to VisitorListActivity::class.java,
            R.id.llMessage to OfflineMessageActivity::class.java, R.id.llCannedMessage to CannedMessagesActivity::class.java,
            R.id.llBlockedList to BlockedListsActivity::class.java, R.id.llChatHistory to VisitorHomeListActivity::class.java)
        // The drawer is reopened for each entry, and nextStarted checks the screen that entry
        // starts.
        for ((entry, screen) in entries) {
            home.findViewById<View>(R.id.ivHomeMenu).performClick()
            ShadowDialog.getLatestDialog().findViewById<View>(entry).performClick()
            nextStarted(home, screen)
        }
    }

    @Test
    fun updateDialogOnlyForANewerVersion() {
        loggedIn()
        // config[0] holds the offered version. A value of 1.40 must bring up no dialog that has a
        // tvVersion view.
        server.locked { server.config[0]["value"] = "1.40" }
        home()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertTrue(ShadowDialog.getShownDialogs().none { it.findViewById<View>(R.id.tvVersion) != null })
        // a version that is no decimal, or a reply without the settings, offers nothing
        server.locked { server.config[0]["value"] = "1.2.3" }
        // The ack is handed a bare 200 reply with no settings in it, and the server value 1.2.3 is
        // not a decimal. Neither case offers an update.
        AppVersionCheckAck(home()).call("200")
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertTrue(ShadowDialog.getShownDialogs().none { it.findViewById<View>(R.id.tvVersion) != null })
        // a chat history it can't read changes nothing
        LoadHistoryOfUserAck(home(), user("v1")).call("not a list")

        server.locked { server.config[0]["value"] = "2.0" }
        val home = home()
        waitUntil("update dialog") { ShadowDialog.getShownDialogs().any { it.findViewById<View>(R.id.tvVersion) != null } }
        val dialog = ShadowDialog.getShownDialogs().last { it.findViewById<View>(R.id.tvVersion) != null }
        assertEquals("2.0", dialog.findViewById<TextView>(R.id.tvVersion).text)
        // Yes starts SplashActivity and then an ACTION_VIEW intent whose data ends with id=
        // followed by the package name, which opens the store page.
        dialog.findViewById<View>(R.id.btnYes).performClick()
        // the store page opens and the app starts over from the splash screen
        nextStarted(home, SplashActivity::class.java)
        val store = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertTrue(store.dataString!!.endsWith("id=com.taltadex.drdsh"))
    }
}
