/*
 * Drives the home screen's chat-request pager against the test chat server. Visitors emit
 * requestChat over their own sockets, and the test waits until HomeActivity's arrayNewRequest
 * reflects each request. It then taps the pager and page buttons and checks the pager, the chat
 * list (arrayUserListing) and the server's stored records. Server settings such as auto_accept and
 * maxWaitSeconds are changed under server.locked, before or between requests. Timed behaviour is
 * driven by advancing the main looper by hand.
 */
package com.taltadex.drdsh

import android.view.View
import android.widget.EditText
import androidx.viewpager.widget.ViewPager
import com.taltadex.drdsh.activity.HomeActivity
import com.taltadex.drdsh.utils.AppPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

/** Chat requests on the home screen. */
@RunWith(RobolectricTestRunner::class)
class RequestsTest : AppTestBase() {

    /**
     * Looks the pager up on every call, so each assertion reads the live view after the adapter
     * changes.
     */
    private fun pager(home: HomeActivity) = home.findViewById<ViewPager>(R.id.vpHome)

    /**
     * Returns the request name on the page the pager currently shows. currentItem is capped at the
     * last index, so a position left past the end after a page is removed still reads a page. For
     * example, currentItem 1 with one page left reads page 0.
     */
    private fun shownName(home: HomeActivity): String {
        val pager = pager(home)
        val shown = pages(pager).map { text(it, R.id.request) }
        return shown[pager.currentItem.coerceAtMost(shown.size - 1)]
    }

    @Test
    fun requestsShowAsPagesAndAcceptingOneMovesItToTheChats() {
        loggedIn()
        val home = home()
        // v2 asks first and v1 second. The pages below list v1 first, so the newest request takes
        // page 0.
        Visitor("v2").emit("requestChat", "subject" to "Refund")
        waitUntil("first request") { home.arrayNewRequest.size == 1 }
        Visitor("v1").emit("requestChat", "subject" to "Order")
        waitUntil("second request") { home.arrayNewRequest.size == 2 }
        // The recent-request card is visible while any request is pending.
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.cvRecentRequest).visibility)
        assertEquals(listOf("Lina Haddad", "Karim Said"), pages(pager(home)).map { text(it, R.id.request) })
        assertEquals("Jordan", text(pages(pager(home))[0], R.id.tvUserCountryName))

        // next goes to the last page and no further, back returns
        home.findViewById<View>(R.id.ivBtnNext).performClick()
        // With two pages the second click changes nothing: currentItem stays at 1, the last index.
        home.findViewById<View>(R.id.ivBtnNext).performClick()
        assertEquals(1, pager(home).currentItem)
        home.findViewById<View>(R.id.ivBtnBack).performClick()
        assertEquals(0, pager(home).currentItem)

        // accepting Lina: she joins the chats, and the page left shows Karim, not a stale Lina
        pages(pager(home))[0].findViewById<View>(R.id.llAccept).performClick()
        // Accepting page 0 takes v1. The wait covers both effects: v1 appears in the chats and the
        // pending count drops from 2 to 1.
        waitUntil("accepted") { home.arrayUserListing.any { it.id == "v1" } && home.arrayNewRequest.size == 1 }
        // The server's chat for v1 is found through the visitor's visitor_message_id, and its
        // status must now be chatting.
        assertEquals("chatting", server.locked { server.chat(server.visitor("v1")!!["visitor_message_id"])!!["status"] })
        assertEquals("Karim Said", shownName(home))
        // The listing must settle at exactly one row, so the accepted visitor is added once.
        waitUntil("one row") { home.arrayUserListing.size == 1 }

        // an agent with no greeting message accepts too
        AppPreferences.getInstance(app).saveUserDetails(AppPreferences.getInstance(app).userDetails!!.apply { greetingMessage = null })
        // The stored agent details were saved again with greetingMessage null. Accepting the
        // remaining request, v2 on page 0, must still add v2 to the chats.
        pages(pager(home))[0].findViewById<View>(R.id.llAccept).performClick()
        waitUntil("accepted without a greeting") { home.arrayUserListing.any { it.id == "v2" } }
    }

    @Test
    fun autoAcceptTakesTheRequestAfterTheWaitingTime() {
        // auto_accept is enabled on the agent record before loggedIn() and home() run.
        server.locked { server.agent("a1")!!["auto_accept"] = 1 }
        loggedIn()
        val home = home()
        val karim = Visitor("v2")
        karim.emit("requestChat", "subject" to "Refund")
        waitUntil("request") { home.arrayNewRequest.size == 1 }
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.cvRecentRequest).visibility)
        // a second request 2 s later has its own timer
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        val lina = Visitor("v1")
        lina.emit("requestChat", "subject" to "Order")
        waitUntil("second request") { home.arrayNewRequest.size == 2 }
        // This brings the clock to 9 s after v2's request, and v2 has still received no
        // chatAccepted.
        ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS)
        assertTrue(karim.received("chatAccepted").isEmpty())
        // One more second reaches 10 s for v2 and 8 s for v1, so only v2 is accepted.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        waitUntil("accepted after 10 s") { karim.received("chatAccepted").isNotEmpty() && home.arrayUserListing.any { it.id == "v2" } }
        assertTrue(lina.received("chatAccepted").isEmpty())
        // Two more seconds bring v1 to 10 s after its own request, so v1 is now accepted too.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        waitUntil("second accepted after its 10 s") { lina.received("chatAccepted").isNotEmpty() && home.arrayUserListing.any { it.id == "v1" } }
    }

    @Test
    fun requestsThatTimeOutOrLeaveAreDropped() {
        loggedIn()
        // With a 1 s wait limit the request is removed without any agent action.
        server.locked { server.maxWaitSeconds = 1 }
        val home = home()
        Visitor("v2").emit("requestChat", "subject" to "Refund")
        waitUntil("request") { home.arrayNewRequest.size == 1 }
        waitUntil("dropped after the wait limit") { home.arrayNewRequest.isEmpty() }

        // The limit is raised again, so the next request can only go away through the visitor
        // leaving.
        server.locked { server.maxWaitSeconds = 60 }
        val lina = Visitor("v1")
        lina.emit("requestChat", "subject" to "Order")
        waitUntil("request") { home.arrayNewRequest.size == 1 }
        lina.emit("leaveQueue")
        waitUntil("dropped when the visitor leaves") { home.arrayNewRequest.isEmpty() }
        // Once no request is left, the recent-request card is hidden.
        assertEquals(View.GONE, home.findViewById<View>(R.id.cvRecentRequest).visibility)
    }

    @Test
    fun banningFromARequestBlocksTheIpAndDropsIt() {
        loggedIn()
        val home = home()
        Visitor("v2").emit("requestChat", "subject" to "Refund")
        waitUntil("request") { home.arrayNewRequest.size == 1 }
        // Ban on page 0 opens a dialog that asks for a comment.
        pages(pager(home))[0].findViewById<View>(R.id.llBanUser).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // A blank comment is refused with a toast, and the dialog stays open.
        dialog.findViewById<View>(R.id.btnSubmit).performClick()
        assertEquals(home.getString(R.string.comment_cant_be_blank), ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isShowing)
        dialog.findViewById<EditText>(R.id.edtComment).setText("Abusive")
        // With a comment the request is dropped. The server's blocked list gains an entry that
        // pairs the visitor's IP with that comment.
        dialog.findViewById<View>(R.id.btnSubmit).performClick()
        waitUntil("dropped") { home.arrayNewRequest.isEmpty() }
        assertTrue(server.locked { server.blocked.any { it["ip_address"] == "203.0.113.25" && it["comment"] == "Abusive" } })
    }
}
