/*
 * Exercises the agent's visitor screens against the test chat server. It covers the live
 * online-visitor list fed by sockets and Home's local broadcasts, and the category filter that
 * returns its picks as an activity result. It also covers the paged visitor history with its
 * server-side filter, and past chats with transcripts and visitor details. Each next screen is
 * built from the intent its predecessor started, and results reach the caller through
 * receiveResult. Tests of the live list keep a HomeActivity set up and paused alongside it and
 * destroy it at the end.
 */
package com.taltadex.drdsh

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import chatserver.ChatServer
import com.taltadex.drdsh.activity.ChatActivity
import com.taltadex.drdsh.activity.ChatHistoryActivity
import com.taltadex.drdsh.activity.ChatHistoryListingActivity
import com.taltadex.drdsh.activity.FilterActivity
import com.taltadex.drdsh.activity.FilterVisitorListActivity
import com.taltadex.drdsh.activity.HomeActivity
import com.taltadex.drdsh.activity.VisitorHomeListActivity
import com.taltadex.drdsh.activity.VisitorInformationActivity
import com.taltadex.drdsh.activity.VisitorInformationApiActivity
import com.taltadex.drdsh.activity.VisitorListActivity
import com.taltadex.drdsh.model.DrdshUser
import com.taltadex.drdsh.utils.AppSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.Locale

/** Online visitors, their filter, the visitor history and past chats. */
@RunWith(RobolectricTestRunner::class)
class VisitorsTest : AppTestBase() {

    /**
     * Each read builds a new intent with an empty arrayUserListing, so the list starts with no
     * chatting users of its own.
     */
    private val listIntent get() = Intent(app, VisitorListActivity::class.java).putExtra("arrayUserListing", ArrayList<DrdshUser>())

    /**
     * Returns only after agentOnline() reports true, so the waits in each test start with the
     * agent online.
     */
    private fun visitorList(): VisitorListActivity {
        val list = Robolectric.buildActivity(VisitorListActivity::class.java, listIntent).setup().get()
        waitUntil("agent online") { agentOnline() }
        return list
    }

    private fun names(list: RecyclerView) = rows(list).map { text(it, R.id.tvFullUserName) }
    private fun visitorRows(list: VisitorListActivity) = list.findViewById<RecyclerView>(R.id.rvConnectedVisitorDialog)

    @Test
    fun onlineVisitorsListLiveInfoAndInvite() {
        loggedIn()
        // Home is set up and paused but not destroyed, so it keeps handling events while the list
        // is in front.
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().pause()
        val list = visitorList()
        // The title holds the visitor count: 2 from the server fixtures.
        waitUntil("listed") { list.findViewById<TextView>(R.id.tvDialogVisitorTittle).text == "2" }
        assertEquals(listOf("Lina Haddad", "Karim Said"), names(visitorRows(list)))

        // coming online and going offline, through Home's broadcasts
        val huda = Visitor("v3")
        // Creating Visitor v3 connects it. The list must gain v3, and the count must rise to 3.
        waitUntil("added") { list.arrConnectedVisitorList.any { it.id == "v3" } }
        assertEquals("3", list.findViewById<TextView>(R.id.tvDialogVisitorTittle).text)
        // the same visitor in a second tab is counted once
        val secondTab = Visitor("v3")
        // A second connection for v3 gives nothing to wait on. Real time passes first, then the
        // looper drains, and both the list and Home must still count 3.
        Thread.sleep(500)
        ShadowLooper.idleMainLooper()
        assertEquals("3", list.findViewById<TextView>(R.id.tvDialogVisitorTittle).text)
        assertEquals("3", home.get().findViewById<TextView>(R.id.tvVisitors).text)
        // Both of v3's connections are closed before its row is expected to go.
        huda.socket.close()
        secondTab.socket.close()
        waitUntil("removed") { list.arrConnectedVisitorList.none { it.id == "v3" } }

        // the info icon shows the visitor's details
        rows(visitorRows(list))[0].findViewById<View>(R.id.tvUserInfo).performClick()
        // Row 0 is v1. Its details screen shows the time zone, coordinates, ISP and organisation
        // from the list's data.
        val info = Robolectric.buildActivity(VisitorInformationActivity::class.java, nextStarted(list, VisitorInformationActivity::class.java)).setup().get()
        assertEquals("Lina Haddad", info.findViewById<TextView>(R.id.tv_name).text)
        assertEquals("Asia/Amman", info.findViewById<TextView>(R.id.tvUserTime_zone).text)
        assertEquals("31.95", info.findViewById<TextView>(R.id.tvUserLatitude).text)
        assertEquals("35.91", info.findViewById<TextView>(R.id.tvUserLongitude).text)
        assertEquals("Orange", info.findViewById<TextView>(R.id.tvUserIps).text)
        assertEquals("Orange Jordan", info.findViewById<TextView>(R.id.tvUserOrg).text)

        // inviting opens the chat with the visitor
        val lina = Visitor("v1")
        // v1 is connected first. Tapping the online icon sends the invite and opens the chat,
        // whose greeting is then awaited.
        rows(visitorRows(list))[0].findViewById<View>(R.id.ivOnline).performClick()
        waitUntil("chat opened") { shadowOf(list).peekNextStartedActivity() != null }
        val chat = Robolectric.buildActivity(ChatActivity::class.java, nextStarted(list, ChatActivity::class.java)).setup().get()
        waitUntil("greeting") { chat.arrayChat.any { it.message == "Welcome Message" } }
        assertEquals("Lina Haddad", chat.findViewById<TextView>(R.id.tvTitle).text)
        assertTrue(lina.received("invited").isNotEmpty())
        home.destroy()
    }

    @Test
    fun rowsShowTheirOwnVisitorOnly() {
        // v2 is put in a chat before login, so its row shows the chat icon and not the online one.
        openChat("v2")
        loggedIn()
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().pause()
        val list = visitorList()
        waitUntil("listed") { list.arrConnectedVisitorList.size == 2 }
        val linaRow = rows(visitorRows(list))[0]
        assertEquals(View.VISIBLE, linaRow.findViewById<View>(R.id.ivOnline).visibility)
        // Home's word that she went offline; her row tapped before the list is laid out again does nothing
        LocalBroadcastManager.getInstance(app).sendBroadcastSync(Intent("visitor_offline").putExtra("chat", user("v1")))
        // The tap hits the row object still bound to v1 after the offline broadcast. It must start
        // no activity.
        linaRow.findViewById<View>(R.id.tvUserInfo).performClick()
        assertEquals(null, shadowOf(list).peekNextStartedActivity())
        // the row bound again to Karim shows his status alone
        val row = rows(visitorRows(list))[0]
        // Row 0 is now bound to v2. Its icons must match v2's chatting state, not the online state
        // of v1 left from the earlier binding.
        assertEquals("Karim Said", text(row, R.id.tvFullUserName))
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.ivImgIconChat).visibility)
        assertEquals(View.GONE, row.findViewById<View>(R.id.ivOnline).visibility)
        home.destroy()
    }

    @Test
    fun aVisitorLeavingTheQueueLeavesTheReopenedList() {
        loggedIn()
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().pause()
        // A first list is opened and fully destroyed before the list under test is opened.
        Robolectric.buildActivity(VisitorListActivity::class.java, listIntent).setup().pause().stop().destroy()
        val list = visitorList()
        waitUntil("listed") { list.arrConnectedVisitorList.size == 2 }
        val lina = Visitor("v1")
        lina.emit("requestChat", "subject" to "Order")
        // The request reaches Home, so v1 is in the queue when it leaves.
        waitUntil("request") { home.get().arrayNewRequest.size == 1 }
        lina.emit("leaveQueue")
        // After leaveQueue the open list drops v1 and its title falls to 1.
        waitUntil("left the list") { names(visitorRows(list)) == listOf("Karim Said") }
        assertEquals("1", list.findViewById<TextView>(R.id.tvDialogVisitorTittle).text)
        // Home's listener and the open list's, none of the closed list
        assertEquals(2, AppSession.mSocket!!.listeners("visitorChattingQueueLeft").size)
        home.destroy()
    }

    @Test
    fun noVisitorOnlineShowsTheEmptyStateAndNoFilterUntilOneComes() {
        // Every fixture visitor is set offline before login, so the list opens on the empty state.
        server.locked { server.visitors.forEach { it["online"] = false } }
        loggedIn()
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().pause()
        val list = visitorList()
        waitUntil("empty state") { list.findViewById<View>(R.id.llNoVisitorFound).visibility == View.VISIBLE }
        assertEquals(list.getString(R.string.no_visitor_on_your_website), list.findViewById<TextView>(R.id.tvNoVisitorUser).text)
        // With no visitor listed, the filter button starts nothing and shows a toast instead.
        list.findViewById<View>(R.id.ivFilter).performClick()
        assertEquals(null, shadowOf(list).nextStartedActivity)
        assertEquals(list.getString(R.string.there_is_no_visitor_available), (ShadowToast.getLatestToast().view as TextView).text)

        // the first visitor to come online is shown
        Visitor("v3")
        // v3 coming online fills the list, which swaps the empty state for the rows.
        waitUntil("listed") { list.arrConnectedVisitorList.size == 1 }
        assertEquals(View.VISIBLE, visitorRows(list).visibility)
        assertEquals(View.GONE, list.findViewById<View>(R.id.llNoVisitorFound).visibility)
        home.destroy()
    }

    @Test
    fun filterShowsOnlyTheMatchingVisitors() {
        // v3 is made online with an activity change 7 × 60000 ms ago and given a session, so three
        // visitors are listed.
        server.locked {
            val huda = server.visitor("v3")!!
            huda["online"] = true
            huda["isActiveChangeAt"] = ChatServer.time(System.currentTimeMillis() - 7 * 60000)
            server.session(huda)
        }
        loggedIn()
        val list = visitorList()
        waitUntil("listed") { list.arrConnectedVisitorList.size == 3 }

        // Opens a new FilterActivity, picks a category row, then the given value rows in it, and
        // applies. The result intent is handed back to the list as RESULT_OK.
        fun filterBy(category: Int, vararg picks: Int) {
            list.findViewById<View>(R.id.ivFilter).performClick()
            val filter = Robolectric.buildActivity(FilterActivity::class.java, nextStarted(list, FilterActivity::class.java)).setup().get()
            rows(filter.findViewById(R.id.rcvFilter))[category].performClick()
            picks.forEach { rows(filter.findViewById(R.id.rcvFilterType))[it].performClick() }
            filter.findViewById<View>(R.id.btn_apply_filter).performClick()
            val result = shadowOf(filter).resultIntent
            shadowOf(list).receiveResult(Intent(app, FilterActivity::class.java), Activity.RESULT_OK, result)
        }

        // each category lists its distinct values
        list.findViewById<View>(R.id.ivFilter).performClick()
        // Category 2 offers two distinct values across the three visitors, in list order.
        val filter = Robolectric.buildActivity(FilterActivity::class.java, nextStarted(list, FilterActivity::class.java)).setup().get()
        rows(filter.findViewById(R.id.rcvFilter))[2].performClick()
        assertEquals(listOf("Jordan", "Egypt"), rows(filter.findViewById(R.id.rcvFilterType)).map { text(it, R.id.tvFilterName) })
        // picking then clearing empties the selection
        rows(filter.findViewById(R.id.rcvFilterType))[0].performClick()
        filter.findViewById<View>(R.id.btn_clear).performClick()
        filter.findViewById<View>(R.id.btn_apply_filter).performClick()
        // A value picked and then cleared leaves arrSelectedFilter empty in the result.
        @Suppress("UNCHECKED_CAST")
        assertTrue((shadowOf(filter).resultIntent.getSerializableExtra("arrSelectedFilter") as ArrayList<*>).isEmpty())
        // a value picked shows as picked after another category, and a tap takes it off
        list.findViewById<View>(R.id.ivFilter).performClick()
        val again = Robolectric.buildActivity(FilterActivity::class.java, nextStarted(list, FilterActivity::class.java)).setup().get()
        // The steps open category 2, pick value 0, switch to category 1, and go back to 2. There
        // value 0 still shows as picked, so the last tap takes it off and the result is empty.
        for (step in listOf(R.id.rcvFilter to 2, R.id.rcvFilterType to 0, R.id.rcvFilter to 1, R.id.rcvFilter to 2, R.id.rcvFilterType to 0)) {
            rows(again.findViewById(step.first))[step.second].performClick()
        }
        again.findViewById<View>(R.id.btn_apply_filter).performClick()
        assertTrue((shadowOf(again).resultIntent.getSerializableExtra("arrSelectedFilter") as ArrayList<*>).isEmpty())

        // Value 0 of category 2 keeps v1 and v3.
        filterBy(2, 0)
        assertEquals(listOf("Lina Haddad", "Huda Ali"), names(visitorRows(list)))
        // Value 1 of category 1 keeps v2 alone.
        filterBy(1, 1)
        assertEquals(listOf("Karim Said"), names(visitorRows(list)))
        filterBy(3, 2)
        assertEquals(listOf("Huda Ali"), names(visitorRows(list)))
        filterBy(0, 1)
        assertEquals(listOf("Huda Ali"), names(visitorRows(list)))
        // Values 0 and 2 picked together in category 0 keep v1 and v2.
        filterBy(0, 0, 2)
        assertEquals(listOf("Lina Haddad", "Karim Said"), names(visitorRows(list)))
    }

    /**
     * Logs in, opens the history and returns once its adapter has at least one row.
     */
    private fun history(): VisitorHomeListActivity {
        loggedIn()
        val history = Robolectric.buildActivity(VisitorHomeListActivity::class.java).setup().get()
        waitUntil("history") { history.findViewById<RecyclerView>(R.id.recycler).adapter!!.itemCount > 0 }
        return history
    }

    private fun historyNames(history: VisitorHomeListActivity) = rows(history.findViewById(R.id.recycler)).map { text(it, R.id.tvFullUserName) }

    @Test
    fun visitorHistoryPagesRefreshesAndFiltersOnTheServer() {
        server.locked {
            // 25 extra visitors with ids x1 to x25 bring the total to 28 with the three fixtures.
            for (n in 1..25) server.visitors.add(linkedMapOf("_id" to "x$n", "name" to "Guest $n", "email" to "guest$n@mail.example",
                "mobile" to "07800000$n", "ip_address" to "192.0.2.${100 + n}", "country" to "Oman", "createdAt" to "2026-12-01T10:${10 + n}:00.000Z"))
        }
        val history = history()
        val list = history.findViewById<RecyclerView>(R.id.recycler)
        // The first page holds 20 rows.
        assertEquals(20, list.adapter!!.itemCount)
        // Scrolling to row 19 and reading the rows makes the list load the next page, 8 more rows
        // for 28 in all.
        list.scrollToPosition(19)
        rows(list)
        waitUntil("second page") { list.adapter!!.itemCount == 28 }
        // a filter applied while rows show: the list may scroll before the answer comes
        history.findViewById<View>(R.id.ivVisitorFilter).performClick()
        val blank = Intent().putExtra("name", "").putExtra("email", "").putExtra("phone", "").putExtra("startDate", "").putExtra("endDate", "")
        // The list is given a real 480×300 size so the scroll below moves through rows while the
        // filtered reload is still pending.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 300)
        // All-blank filter fields send the list back to page one. The 3000-pixel scroll right
        // after must not leave it above 20 rows.
        shadowOf(history).receiveResult(shadowOf(history).nextStartedActivityForResult.intent, Activity.RESULT_OK, blank)
        list.scrollBy(0, 3000)
        waitUntil("first page again") { list.adapter!!.itemCount == 20 }

        // The x visitors are deleted on the server, so a refresh must return only the three
        // fixtures.
        server.locked { server.visitors.removeIf { it["_id"].toString().startsWith("x") } }
        val refresh = history.findViewById<SwipeRefreshLayout>(R.id.refresh)
        // onRefresh is called directly. The spinner must be off once the 3 rows arrive.
        history.onRefresh()
        waitUntil("refreshed") { list.adapter!!.itemCount == 3 }
        assertEquals(false, refresh.isRefreshing)
        assertEquals(listOf("Karim Said", "Lina Haddad", "Huda Ali"), historyNames(history))

        // the filter screen narrows the list on the server: name, email, phone and dates
        history.findViewById<View>(R.id.ivVisitorFilter).performClick()
        val started = shadowOf(history).nextStartedActivityForResult
        val filter = Robolectric.buildActivity(FilterVisitorListActivity::class.java, started.intent).setup().get()
        // A name filter of "a" plus a date range narrows the server's answer to v2 and v1.
        filter.findViewById<EditText>(R.id.etUserName).setText("a")
        // Opens the date picker for the field, sets the date, confirms it, and waits until the
        // dialog has closed.
        fun pick(field: Int, month: Int, day: Int) {
            filter.findViewById<View>(field).performClick()
            val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
            picker.updateDate(2026, month, day)
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            waitUntil("date set") { !picker.isShowing }
        }
        // picked in Arabic, the dates go to the server in their own form
        val locale = Locale.getDefault()
        Locale.setDefault(Locale("ar"))
        try {
            pick(R.id.tvStartDate, 10, 1)
            pick(R.id.tvEndDate, 10, 30)
        } finally {
            // The default locale is restored even if picking fails, so later tests run in the
            // usual locale.
            Locale.setDefault(locale)
        }
        assertEquals("2026-11-01", filter.findViewById<TextView>(R.id.tvStartDate).text)
        filter.findViewById<View>(R.id.btn_apply_filter).performClick()
        shadowOf(history).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(filter).resultIntent)
        waitUntil("filtered") { historyNames(history) == listOf("Karim Said", "Lina Haddad") }

        // The filter screen is opened with prefilled extras and only an email fragment. Its result
        // narrows the list to v3.
        val again = Robolectric.buildActivity(FilterVisitorListActivity::class.java, Intent(app, FilterVisitorListActivity::class.java)
            .putExtra("name", "").putExtra("email", "huda@").putExtra("phone", "").putExtra("startDate", "").putExtra("endDate", "")).setup().get()
        again.findViewById<View>(R.id.btn_apply_filter).performClick()
        shadowOf(history).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(again).resultIntent)
        waitUntil("by email") { historyNames(history) == listOf("Huda Ali") }
        // The blank intent reused with a phone number that no visitor has gives no rows, so the
        // empty state shows.
        shadowOf(history).receiveResult(started.intent, Activity.RESULT_OK, blank.putExtra("phone", "5555"))
        waitUntil("empty state") { history.findViewById<View>(R.id.llNoVisitorFound).visibility == View.VISIBLE }
    }

    @Test
    fun aVisitorWithoutANameShowsHerAddress() {
        // With v3's name emptied, the history row and the chat rows show the visitor's IP address
        // instead of a name.
        server.locked { server.visitor("v3")!!["name"] = "" }
        val history = history()
        val row = rows(history.findViewById(R.id.recycler)).first { text(it, R.id.tvFullUserName) == "192.0.2.44" }
        row.findViewById<View>(R.id.rlt_visitor_history).performClick()
        val chats = Robolectric.buildActivity(ChatHistoryListingActivity::class.java, nextStarted(history, ChatHistoryListingActivity::class.java)).setup().get()
        // v3 has two past chats.
        waitUntil("chats") { chats.findViewById<RecyclerView>(R.id.recycler).adapter!!.itemCount == 2 }
        assertEquals("192.0.2.44", text(rows(chats.findViewById(R.id.recycler))[0], R.id.tvUserFullName))
    }

    @Test
    fun pastChatsTranscriptAndDetails() {
        server.locked {
            val m2 = server.chat("m2")!!
            // Adds 25 lines to chat m2, the sender value alternating with the parity of n.
            for (n in 1..25) server.addMessage(m2, if (n % 2 == 0) "1" else "2", "Line $n")
        }
        val history = history()
        val huda = rows(history.findViewById(R.id.recycler)).first { text(it, R.id.tvFullUserName) == "Huda Ali" }
        huda.findViewById<View>(R.id.rlt_visitor_history).performClick()
        val chats = Robolectric.buildActivity(ChatHistoryListingActivity::class.java, nextStarted(history, ChatHistoryListingActivity::class.java)).setup().get()
        val chatList = chats.findViewById<RecyclerView>(R.id.recycler)
        waitUntil("chats") { chatList.adapter!!.itemCount == 2 }
        val rows = rows(chatList)
        // Each chat row shows its duration in minutes: 3 for the first and 10 for the second.
        assertEquals("3 " + chats.getString(R.string.minutes), text(rows[0], R.id.tvVisitorDuration))
        assertEquals("10 " + chats.getString(R.string.minutes), text(rows[1], R.id.tvVisitorDuration))

        // the transcript pages, and pull to refresh reloads it
        rows[1].findViewById<View>(R.id.rltChatHistory).performClick()
        val transcript = Robolectric.buildActivity(ChatHistoryActivity::class.java, nextStarted(chats, ChatHistoryActivity::class.java)).setup().get()
        val lines = transcript.findViewById<RecyclerView>(R.id.recycler_chat_history)
        // m2 holds 27 lines, 25 added and 2 already there. The first page loads 20, and the second
        // page the remaining 7.
        waitUntil("first page") { lines.adapter!!.itemCount == 20 }
        lines.scrollToPosition(19)
        rows(lines)
        waitUntil("second page") { lines.adapter!!.itemCount == 27 }
        val refresh = transcript.findViewById<SwipeRefreshLayout>(R.id.refresh)
        // mListener is private in SwipeRefreshLayout, so reflection reads it to prove the
        // transcript activity is the refresh listener.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(refresh)
        assertEquals(transcript, listener)
        // Refreshing is switched on first, so the wait can see the activity switch it off after
        // reloading.
        refresh.isRefreshing = true
        (listener as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitUntil("reloaded") { lines.adapter!!.itemCount == 20 && !refresh.isRefreshing }
        // After the reload the list starts again at the first page, whose first row is a visitor
        // message.
        assertEquals("Can you deliver on Friday?", text(rows(lines)[0], R.id.tvUserMessage))

        // the visitor's details from the server
        chats.findViewById<View>(R.id.ivInformation).performClick()
        val details = Robolectric.buildActivity(VisitorInformationApiActivity::class.java, nextStarted(chats, VisitorInformationApiActivity::class.java)).setup().get()
        // The details come from the server, so the wait on the city field ensures the answer is
        // bound before the other fields are read.
        waitUntil("details") { details.findViewById<TextView>(R.id.tvUserCity).text == "Irbid" }
        assertEquals("Huda Ali", details.findViewById<TextView>(R.id.tv_Api_name).text)
        assertEquals("iOS", details.findViewById<TextView>(R.id.tvUserPlatform).text)
        assertEquals("7", details.findViewById<TextView>(R.id.tvUserTotalVisiter).text)
    }

    @Test
    fun transcriptShowsImagesAndHtml() {
        loggedIn()
        // A message marked isHTML, with sender value "1", is appended to chat m1.
        server.locked { server.addMessage(server.chat("m1")!!, "1", "<i>See you</i>", mapOf("isHTML" to true)) }
        // The visitor model is parsed from JSON holding only _id and name.
        val model = com.google.gson.Gson().fromJson("""{"_id": "m1", "name": "Lina Haddad"}""", com.taltadex.drdsh.models.VisitorMsgModel::class.java)
        val transcript = Robolectric.buildActivity(ChatHistoryActivity::class.java,
            Intent(app, ChatHistoryActivity::class.java).putExtra("visitorModel", model)).setup().get()
        val lines = transcript.findViewById<RecyclerView>(R.id.recycler_chat_history)
        // m1 then has 5 items. The last one is the HTML message, shown as plain text without its
        // tags.
        waitUntil("transcript") { lines.adapter!!.itemCount == 5 }
        assertEquals("See you", text(rows(lines)[4], R.id.tvAgentMessage))
        // Row 2 holds an image message. Tapping the image opens a popup window.
        val image = rows(lines)[2].findViewById<View>(R.id.ivMsgAgent)
        assertEquals(View.VISIBLE, image.visibility)
        image.performClick()
        assertTrue(shadowOf(app).latestPopupWindow.isShowing)
    }
}
