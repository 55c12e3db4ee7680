/*
 * Exercises three management screens backed by the test server's lists. Offline messages drop out
 * of the list once answered. Canned messages page, expand, and can be added either inline or from
 * a separate screen that returns a result. Blocked IPs are added and removed. Each test may first
 * shape the server data, then logs in, builds the screen and waits for the list to reach an
 * expected count. It then acts on rows and checks both the views and the server lists, read
 * through server.locked.
 */
package com.taltadex.drdsh

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.taltadex.drdsh.activity.AddCannedMessageActivity
import com.taltadex.drdsh.activity.BlockedListsActivity
import com.taltadex.drdsh.activity.CannedMessagesActivity
import com.taltadex.drdsh.activity.OfflineMessageActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Offline messages, canned messages and blocked IPs. */
@RunWith(RobolectricTestRunner::class)
class ManagementTest : AppTestBase() {

    /**
     * All of these screens use the same recycler id, so one helper serves them all.
     */
    private fun list(activity: Activity) = activity.findViewById<RecyclerView>(R.id.recycler)

    @Test
    fun offlineMessagesAreListedAndAnswered() {
        loggedIn()
        val screen = Robolectric.buildActivity(OfflineMessageActivity::class.java).setup().get()
        // The default server data gives two offline messages, and the list fills asynchronously,
        // so the count is waited for.
        waitUntil("listed") { list(screen).adapter!!.itemCount == 2 }
        val row = rows(list(screen))[0]
        assertEquals("Please send my invoice again.", text(row, R.id.tvUserMessage))
        // an empty reply shows its error and sends nothing
        row.findViewById<View>(R.id.btnReply).performClick()
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.tvCommentErrorMessage).visibility)
        assertEquals(screen.getString(R.string.pls_reply), text(row, R.id.tvCommentErrorMessage))
        // The outbox is checked only after a wait, so a request sent by the empty reply would have
        // had time to arrive.
        waitUntil("nothing sent") { true }
        assertTrue(server.locked { server.outbox.isEmpty() })

        row.findViewById<EditText>(R.id.edtAgentMessage).setText("Sent again, check your inbox.")
        row.findViewById<View>(R.id.btnReply).performClick()
        waitUntil("answered") { list(screen).adapter!!.itemCount == 1 }
        // A reply yields exactly one mail, addressed to the message's sender with the typed text
        // as its body, and it removes the answered message on the server so that only o2 remains.
        val mail = server.locked { server.outbox.single() }
        assertEquals("rami@mail.example", mail["to"])
        assertEquals("Sent again, check your inbox.", mail["body"])
        assertEquals(listOf("o2"), server.locked { server.offline.map { it["_id"] } })

        // the last one answered leaves the empty state
        val last = rows(list(screen))[0]
        last.findViewById<EditText>(R.id.edtAgentMessage).setText("Yes, next week.")
        last.findViewById<View>(R.id.btnReply).performClick()
        waitUntil("empty") { screen.findViewById<View>(R.id.llNoDataFound).visibility == View.VISIBLE }
        assertEquals(screen.getString(R.string.no_message_found), screen.findViewById<TextView>(R.id.tvNoDataMsg).text)
    }

    @Test
    fun aReplyTypedInARowIsNotLeftForAnotherMessage() {
        // A third message is added as a copy of the second with a new id and text. With three
        // rows, the reply typed into the second row can still be watched after the first row goes
        // away.
        server.locked { server.offline.add(LinkedHashMap(server.offline[1]).apply { put("_id", "o3"); put("message", "Do you ship to Oman?") }) }
        loggedIn()
        val screen = Robolectric.buildActivity(OfflineMessageActivity::class.java).setup().get()
        waitUntil("listed") { list(screen).adapter!!.itemCount == 3 }
        rows(list(screen))[1].findViewById<EditText>(R.id.edtAgentMessage).setText("Yes, next week.")
        val first = rows(list(screen))[0]
        first.findViewById<EditText>(R.id.edtAgentMessage).setText("Sent again.")
        first.findViewById<View>(R.id.btnReply).performClick()
        waitUntil("answered") { list(screen).adapter!!.itemCount == 2 }
        // After the first row is answered, the former third message moves into the row that held
        // the typed reply. Its field must be empty, which shows that typed text follows its
        // message rather than its row position.
        val third = rows(list(screen))[1]
        assertEquals("Do you ship to Oman?", text(third, R.id.tvUserMessage))
        assertEquals("", third.findViewById<EditText>(R.id.edtAgentMessage).text.toString())
    }

    @Test
    fun cannedMessagesPageExpandAndAdd() {
        loggedIn()
        val screen = Robolectric.buildActivity(CannedMessagesActivity::class.java).setup().get()
        // The first page gives at least ten items. Laying out the rows is expected to fetch the
        // next page, for twelve items in all.
        waitUntil("first page") { list(screen).adapter!!.itemCount >= 10 }
        rows(list(screen))
        waitUntil("next page on scroll") { list(screen).adapter!!.itemCount == 12 }

        val first = rows(list(screen))[0]
        // Each row shows and hides its detail text with two separate icons.
        first.findViewById<View>(R.id.ivViewDetail).performClick()
        assertEquals(View.VISIBLE, first.findViewById<View>(R.id.tvDetail).visibility)
        assertEquals("Hello, thank you for contacting Acme. How can I help?", text(first, R.id.tvDetail))
        first.findViewById<View>(R.id.ivHideDetail).performClick()
        assertEquals(View.GONE, first.findViewById<View>(R.id.tvDetail).visibility)

        // inline: empty fields are refused, a full one is stored and shown first
        screen.findViewById<View>(R.id.btnSave).performClick()
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.tvTittleErr).visibility)
        screen.findViewById<EditText>(R.id.edtTitle).setText("Returns")
        screen.findViewById<View>(R.id.btnSave).performClick()
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.tvDescErr).visibility)
        screen.findViewById<EditText>(R.id.edtDescription).setText("Returns are free within 14 days.")
        screen.findViewById<View>(R.id.btnSave).performClick()
        // A saved message is placed first, both in the list and at index 0 of the server's canned
        // list, bringing the count to thirteen.
        waitUntil("added") { list(screen).adapter!!.itemCount == 13 }
        assertEquals("Returns", text(rows(list(screen))[0], R.id.tvTitle))
        assertEquals("Returns", server.locked { server.canned[0]["title"] })
    }

    @Test
    fun addScreenChecksItsFieldsAndShowsTheMessageEvenInAnEmptyList() {
        // With no canned messages the listing view is gone, which is the case where adding must
        // make it visible again.
        server.locked { server.canned.clear() }
        loggedIn()
        val screen = Robolectric.buildActivity(CannedMessagesActivity::class.java).setup().get()
        waitUntil("empty list") { screen.findViewById<View>(R.id.llCannedListing).visibility == View.GONE }
        screen.findViewById<View>(R.id.ivAddCannedMsg).performClick()
        // The add screen is started for a result. The test builds it from that intent and later
        // passes its result intent back through receiveResult, as the system would after it
        // finishes.
        val started = shadowOf(screen).nextStartedActivityForResult
        val add = Robolectric.buildActivity(AddCannedMessageActivity::class.java, started.intent).setup().get()
        add.findViewById<EditText>(R.id.edtTitle).setText("Hours")
        add.findViewById<View>(R.id.btnSave).performClick()
        assertEquals(add.getString(R.string.cant_be_empty), add.findViewById<TextView>(R.id.tvDescErr).text)
        waitUntil("nothing sent") { true }
        assertTrue(server.locked { server.canned.isEmpty() })
        add.findViewById<EditText>(R.id.edtDescription).setText("9 to 6")
        add.findViewById<View>(R.id.btnSave).performClick()
        waitUntil("saved") { add.isFinishing }
        shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(add).resultIntent)
        // The returned result alone must bring the listing back with the new title in the first
        // row.
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.llCannedListing).visibility)
        assertEquals("Hours", text(rows(list(screen))[0], R.id.tvTitle))
        assertEquals("9 to 6", server.locked { server.canned.single()["description"] })
    }

    @Test
    fun blockedIpsAreListedBlockedAndUnblocked() {
        loggedIn()
        // The screen is opened with an empty ipAddress extra, and with that the add form starts
        // hidden, as the empty-state test checks.
        val screen = Robolectric.buildActivity(BlockedListsActivity::class.java, Intent(app, BlockedListsActivity::class.java).putExtra("ipAddress", "")).setup().get()
        waitUntil("listed") { list(screen).adapter!!.itemCount == 1 }
        assertEquals("198.51.100.99", text(rows(list(screen))[0], R.id.tvBlockedIPAddress))

        screen.findViewById<View>(R.id.ivAddBlockedUser).performClick()
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.addBlockUser).visibility)
        // The block form checks the address first and then the comment, hiding the address error
        // once the address passes.
        screen.findViewById<View>(R.id.btnBlock).performClick()
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.tvIpErr).visibility)
        screen.findViewById<EditText>(R.id.edtIPAddress).setText("203.0.113.9")
        screen.findViewById<View>(R.id.btnBlock).performClick()
        assertEquals(View.GONE, screen.findViewById<View>(R.id.tvIpErr).visibility)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.tvCommentErr).visibility)
        screen.findViewById<EditText>(R.id.edtComment).setText("Bots")
        screen.findViewById<View>(R.id.btnBlock).performClick()
        waitUntil("blocked") { list(screen).adapter!!.itemCount == 2 }
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.ivAddBlockedUser).visibility)
        assertTrue(server.locked { server.blocked.any { it["ip_address"] == "203.0.113.9" && it["comment"] == "Bots" } })

        // Unblocking the first row removes the pre-existing address from the server list, and
        // isBlocked confirms the block no longer applies.
        rows(list(screen))[0].findViewById<View>(R.id.btnUnblock).performClick()
        waitUntil("unblocked") { list(screen).adapter!!.itemCount == 1 }
        assertEquals(listOf("203.0.113.9"), server.locked { server.blocked.map { it["ip_address"] } })
        assertFalse(server.locked { server.isBlocked("198.51.100.99") })
        // unblocking the last one shows the empty state
        rows(list(screen))[0].findViewById<View>(R.id.btnUnblock).performClick()
        waitUntil("empty state") { screen.findViewById<View>(R.id.noBlockedFound).visibility == View.VISIBLE }
    }

    @Test
    fun noBlockedIpShowsTheEmptyState() {
        server.locked { server.blocked.clear() }
        loggedIn()
        val screen = Robolectric.buildActivity(BlockedListsActivity::class.java, Intent(app, BlockedListsActivity::class.java).putExtra("ipAddress", "")).setup().get()
        // With nothing blocked, the empty state shows and the add form stays hidden.
        waitUntil("empty state") { screen.findViewById<View>(R.id.noBlockedFound).visibility == View.VISIBLE }
        assertEquals(View.GONE, screen.findViewById<View>(R.id.addBlockUser).visibility)
    }
}
