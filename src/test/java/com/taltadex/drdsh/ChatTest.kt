/*
 * Exercises the agent's chat screen against the test server. It covers loading history, sending
 * and receiving messages, typing and read ticks, picking and showing images, the emoji panel,
 * transcripts, transfer, ending a chat, canned replies, visitor details and unread badges from
 * other chats. Most tests start with chat(), which logs in, opens a chat for visitor v1, builds
 * ChatActivity for that user and waits until the history is loaded and the agent is online, so
 * every later step runs on a joined socket. Visitor objects act through their own sockets: emit
 * sends an event and received lists what reached them. Server state is read and changed inside
 * server.locked blocks.
 */
package com.taltadex.drdsh

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.GridView
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.taltadex.drdsh.activity.AgentSendFileAck
import com.taltadex.drdsh.activity.AgentSendMessageAck
import com.taltadex.drdsh.activity.BlockedListsActivity
import com.taltadex.drdsh.activity.ChatActivity
import com.taltadex.drdsh.activity.HomeActivity
import com.taltadex.drdsh.activity.LoadHistoryAck
import com.taltadex.drdsh.activity.LoadHistoryOfUserListener
import com.taltadex.drdsh.activity.UserInformationActivity
import com.taltadex.drdsh.filepicker.activity.ImagePickActivity
import com.taltadex.drdsh.filepicker.filter.entity.ImageFile
import com.taltadex.drdsh.model.DrdshUser
import com.taltadex.drdsh.utils.AppPreferences
import com.taltadex.drdsh.utils.AppUtils
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.Serializable
import java.util.concurrent.TimeUnit

/** The chat screen. */
@RunWith(RobolectricTestRunner::class)
class ChatTest : AppTestBase() {

    /**
     * Set by chat() so a test can drive the screen's lifecycle later, as messagesTypingAndTicks
     * does with pause, stop, restart and resume. It is uninitialised until chat() has run.
     */
    private lateinit var controller: ActivityController<ChatActivity>

    /** Lina (v1) in a chat with Sara (a1), and Sara's chat screen open on it. */
    private fun chat(intent: Intent? = null): ChatActivity {
        loggedIn()
        openChat("v1")
        // A caller's intent replaces the default one, which passes the user as the serializable
        // currDrdshUser extra. openChat runs in either case, so the server always has a chat for
        // v1.
        controller = Robolectric.buildActivity(ChatActivity::class.java,
            intent ?: Intent(app, ChatActivity::class.java).putExtra("currDrdshUser", user("v1") as Serializable)).setup()
        val chat = controller.get()
        // Waiting for both a non-empty history and agentOnline() means v1's opening message is in
        // place and the socket has joined before the test acts.
        waitUntil("history") { chat.arrayChat.isNotEmpty() && agentOnline() }
        return chat
    }

    private fun list(chat: ChatActivity) = chat.findViewById<RecyclerView>(R.id.recycler)
    /**
     * Looks up the visitor, then its chat through visitor_message_id, and copies that chat's
     * messages inside the lock so the list can be checked after the lock is released. The !! fails
     * at once if the visitor or chat is missing.
     */
    private fun messages(vid: String = "v1") = server.locked { server.messages(server.chat(server.visitor(vid)!!["visitor_message_id"])!!).toList() }

    @Test
    fun openingAChatLoadsItsHistory() {
        val lina = Visitor("v1")
        val chat = chat()
        server.locked {
            val c = server.chat(server.visitor("v1")!!["visitor_message_id"])!!
            // The second argument decides the side a message shows on: 1 renders in the agent
            // layout and 2 in the visitor layout, as the row checks below show. Loading history
            // again grows arrayChat from the one opening message to three.
            server.addMessage(c, "1", "Hi Lina")
            server.addMessage(c, "2", "<b>Thanks</b>", mapOf("isHTML" to true))
        }
        chat.loadHistoryOfUser(chat.currDrdshUser)
        waitUntil("three messages") { chat.arrayChat.size == 3 }
        assertEquals("Lina Haddad", chat.findViewById<TextView>(R.id.tvTitle).text)
        assertEquals(listOf("Hello from v1", "Hi Lina", "<b>Thanks</b>"), chat.arrayChat.map { it.message })
        // Row order follows arrayChat, with the visitor's opening message first and the agent's
        // reply second.
        val rows = rows(list(chat))
        assertEquals(View.VISIBLE, rows[0].findViewById<View>(R.id.llUserChatMessage).visibility)
        assertEquals("Hello from v1", text(rows[0], R.id.tvUserMessage))
        assertEquals(View.VISIBLE, rows[1].findViewById<View>(R.id.llAgentChatMessage).visibility)
        assertEquals("Hi Lina", text(rows[1], R.id.tvAgentMessage))
        // the visitor's HTML message shows as text
        assertEquals(View.VISIBLE, rows[2].findViewById<View>(R.id.tvUserMessage).visibility)
        assertEquals("Thanks", text(rows[2], R.id.tvUserMessage))
        // the visitor is told the agent read her message
        waitUntil("read") { lina.received("messageRead").isNotEmpty() }
    }

    @Test
    fun repliesTheAppCannotReadAreSurvived() {
        val chat = chat()
        // a sent message's unreadable reply asks to try again, on the UI thread
        Thread { AgentSendMessageAck(chat).call("not a message") }.apply { start(); join() }
        // The reply is handled on a background thread, so the toast appears only after it is
        // posted to the main thread, and waitUntil polls for it. The refresh spinner must be left
        // running.
        waitUntil("try again") { ShadowToast.getLatestToast()?.view.let { it is TextView && it.text == "Please try again" } }
        assertTrue(chat.findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing)
        // The file-send reply gets the same unreadable input and only has to return without
        // throwing.
        AgentSendFileAck(chat).call("not a message")
        // an unreadable history is asked for again
        chat.arrayChat.clear()
        LoadHistoryAck(LoadHistoryOfUserListener(chat, AppUtils.showProgress(chat))).call("not a list")
        waitUntil("history again") { chat.arrayChat.map { it.message } == listOf("Hello from v1") }
    }

    @Test
    fun openingFromANotificationUsesItsExtras() {
        loggedIn()
        // openChat returns the chat's visitor_message_id. The notification-style intent passes it
        // as visitorMessageId, next to the visitor id and name, and carries no currDrdshUser
        // extra.
        val mid = openChat("v2")
        val intent = Intent(app, ChatActivity::class.java).putExtra("visitorMessageId", mid).putExtra("id", "v2").putExtra("name", "Karim Said")
        val chat = Robolectric.buildActivity(ChatActivity::class.java, intent).setup().get()
        waitUntil("history") { chat.arrayChat.size == 1 }
        assertEquals("Karim Said", chat.findViewById<TextView>(R.id.tvTitle).text)
        assertEquals("Hello from v2", chat.arrayChat[0].message)
    }

    @Test
    fun messagesTypingAndTicks() {
        val lina = Visitor("v1")
        val chat = chat()
        val field = chat.findViewById<EditText>(R.id.edtWriteMessage)
        // Two text changes before sending. The visitor sees agentTyping events with ts 1 while
        // typing and ts 2 when typing stops, so the first three read 1, 1, 2.
        field.setText("H")
        field.setText("Hi")
        chat.findViewById<View>(R.id.btnSend).performClick()
        waitUntil("sent") { chat.arrayChat.any { it.message == "Hi" } }
        // Sending must add the message to arrayChat exactly once and clear the input field.
        assertEquals(1, chat.arrayChat.count { it.message == "Hi" })
        assertEquals("", field.text.toString())
        waitUntil("visitor got it") { lina.received("newAgentMessage").isNotEmpty() }
        // Captured as soon as the message is delivered, to show that typing events were sent at
        // all before the list reaches its full three.
        val typing = lina.received("agentTyping").map { (it as org.json.JSONObject).getInt("ts") }
        waitUntil("typing stop") { lina.received("agentTyping").size >= 3 }
        assertEquals(listOf(1, 1, 2), lina.received("agentTyping").map { (it as org.json.JSONObject).getInt("ts") }.take(3))
        assertTrue(typing.isNotEmpty())

        // ticks: delivered, then read
        val sent = chat.arrayChat.first { it.message == "Hi" }
        // deliveredAt stays null until the visitor's delivered event for this message id arrives.
        // readAt is set the same way by read.
        assertEquals(null, sent.deliveredAt)
        lina.emit("delivered", "_id" to sent.id)
        waitUntil("delivered tick") { sent.deliveredAt != null }
        lina.emit("read", "_id" to sent.id)
        waitUntil("read tick") { sent.readAt != null }

        // the visitor's message shows and is reported delivered and read
        lina.emit("sendMessage", "message" to "Thanks")
        waitUntil("visitor message") { chat.arrayChat.any { it.message == "Thanks" } }
        waitUntil("reported") { lina.received("messageDelivered").isNotEmpty() && lina.received("messageRead").isNotEmpty() }

        // the visitor's typing shows, and stops
        lina.emit("typing", "typingText" to "Lina is typing", "message" to "Lina is typing", "stop" to false)
        val typingView = chat.findViewById<TextView>(R.id.tvVisitorTyping)
        waitUntil("typing shown") { typingView.visibility == View.VISIBLE && typingView.text == "Lina is typing" }
        lina.emit("typing", "typingText" to "", "message" to "", "stop" to true)
        waitUntil("typing hidden") { typingView.visibility == View.GONE }

        // left and resumed, a message still shows once
        controller.pause().stop()
        controller.restart().resume()
        waitUntil("back online") { agentOnline() }
        lina.emit("sendMessage", "message" to "Once")
        waitUntil("after resume") { chat.arrayChat.any { it.message == "Once" } }
        // The pause leaves time for any second delivery of the message to arrive before counting,
        // so a listener registered twice across pause and resume would show up as a count of 2.
        Thread.sleep(300)
        waitUntil("settled") { true }
        assertEquals(1, chat.arrayChat.count { it.message == "Once" })
    }

    /**
     * Answers every query with a cursor that has one MediaStore DATA column and one row per entry
     * in paths, whatever the uri, projection, selection or order. Inserts, deletes and updates
     * change nothing.
     */
    class FakeMedia : ContentProvider() {
        /**
         * Kept in the companion so it is shared across instances. devicePhotos sets it before
         * registering a new provider.
         */
        companion object { var paths = listOf<String>() }
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor =
            MatrixCursor(arrayOf(MediaStore.Images.Media.DATA)).apply { paths.forEach { addRow(arrayOf(it)) } }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    }

    /**
     * Writes count 4x4 PNG files, named photo1.png onward, into the cache directory. It points
     * FakeMedia at their paths and registers it for the media authority, so image queries list
     * exactly these files.
     */
    private fun devicePhotos(count: Int): List<File> {
        val files = (1..count).map { n ->
            File(app.cacheDir, "photo$n.png").apply {
                outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
        }
        FakeMedia.paths = files.map { it.path }
        ShadowContentResolver.registerProviderInternal("media", FakeMedia())
        return files
    }

    /** The attachment icon's first choice: the picker, started for a result. */
    private fun openPicker(chat: ChatActivity): Pair<Intent, ImagePickActivity> {
        chat.findViewById<View>(R.id.ivAttachment).performClick()
        // The attachment icon shows an AlertDialog of choices, and clicking position 0 takes the
        // first one.
        val choice = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        choice.listView.performItemClick(choice.listView, 0, 0)
        val pickIntent = shadowOf(chat).nextStartedActivityForResult.intent
        // The picker is built from the very intent ChatActivity started, so its extras are the
        // ones the chat screen chose.
        return pickIntent to Robolectric.buildActivity(ImagePickActivity::class.java, pickIntent).setup().get()
    }

    @Test
    fun imagesArePickedSentAndShownFull() {
        val photo = devicePhotos(1)[0]
        // Camera and image-read permissions are granted up front so the picker does not stop to
        // ask for them.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES)
        val lina = Visitor("v1")
        val chat = chat()
        val (pickIntent, picker) = openPicker(chat)
        val cells = rows(picker.findViewById(R.id.rvImages))
        assertEquals(2, cells.size) // the camera, then the device's photo
        cells[1].performClick()
        picker.findViewById<View>(R.id.tvDone).performClick()
        val result = shadowOf(picker).resultIntent
        // The picker's result intent is fed back to the chat as its activity result, the way a
        // real pick returns.
        shadowOf(chat).receiveResult(pickIntent, Activity.RESULT_OK, result)

        waitUntil("image bubble") { chat.arrayChat.any { it.isAttachment == "1" } }
        val sent = chat.arrayChat.first { it.isAttachment == "1" }
        // The bytes the server stored under the message's attachmentFile must equal the photo on
        // disk, which shows the file itself was uploaded.
        assertArrayEquals(photo.readBytes(), server.locked { server.uploads[sent.attachmentFile] })
        waitUntil("visitor got it") { lina.received("newAgentMessage").isNotEmpty() }
        val row = rows(list(chat)).last()
        val image = row.findViewById<View>(R.id.ivMsgAgent)
        assertEquals(View.VISIBLE, image.visibility)
        // Tapping the image bubble opens the full image in a PopupWindow.
        image.performClick()
        assertNotNull(shadowOf(app).latestPopupWindow)
        assertTrue(shadowOf(app).latestPopupWindow.isShowing)
    }

    @Test
    fun doneWithNoImagePickedSendsNothing() {
        devicePhotos(1)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES)
        val chat = chat()
        val (pickIntent, picker) = openPicker(chat)
        picker.findViewById<View>(R.id.tvDone).performClick()
        // Done with nothing picked leaves RESULT_CANCELED. Passing that on to the chat must
        // neither send an attachment nor close the screen.
        shadowOf(chat).receiveResult(pickIntent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).resultCode)
        assertTrue(chat.arrayChat.none { it.isAttachment == "1" } && !chat.isFinishing)
    }

    @Test
    fun pickerKeepsToMaxNumberAndOffersTheCamera() {
        devicePhotos(2)
        // IsNeedCamera puts a camera cell at position 0 ahead of the two photos, so the grid has
        // three cells. MaxNumber 1 caps how many can be picked.
        val intent = Intent(app, ImagePickActivity::class.java).putExtra("IsNeedCamera", true).putExtra("MaxNumber", 1)
        val picker = Robolectric.buildActivity(ImagePickActivity::class.java, intent).setup().get()
        val cells = rows(picker.findViewById(R.id.rvImages))
        assertEquals(3, cells.size)
        cells[1].performClick()
        // Picking a second photo at MaxNumber 1 leaves the counter at 1/1, so the extra pick is
        // refused.
        cells[2].performClick()
        assertEquals("1/1", picker.findViewById<TextView>(R.id.tvCount).text)
        cells[0].performClick()
        // The camera cell starts ACTION_IMAGE_CAPTURE. The bitmap returned in the data extra comes
        // back as one picked ImageFile whose path exists on disk.
        val capture = shadowOf(picker).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.action)
        val shot = Intent().putExtra("data", Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888))
        shadowOf(picker).receiveResult(capture.intent, Activity.RESULT_OK, shot)
        val picked = shadowOf(picker).resultIntent.getParcelableArrayListExtra<ImageFile>("ResultPickImage")!!
        assertEquals(1, picked.size)
        assertTrue(File(picked[0].path!!).exists())

        // Without IsNeedCamera only the two photos show, and MaxNumber 2 lets both be picked, so
        // the counter reads 2/2.
        val noCamera = Robolectric.buildActivity(ImagePickActivity::class.java,
            Intent(app, ImagePickActivity::class.java).putExtra("MaxNumber", 2)).setup().get()
        val two = rows(noCamera.findViewById(R.id.rvImages))
        assertEquals(2, two.size)
        two[0].performClick(); two[1].performClick()
        assertEquals("2/2", noCamera.findViewById<TextView>(R.id.tvCount).text)
    }

    @Test
    fun emojiPanelPutsThePickInTheField() {
        val chat = chat()
        // The emoji icon toggles a PopupWindow whose content is a GridView. Its first cell puts
        // code point 0x1F600 into the message field, and a second tap on the icon hides the panel.
        chat.findViewById<View>(R.id.ivEmozi).performClick()
        val panel = shadowOf(app).latestPopupWindow
        assertTrue(panel.isShowing)
        val grid = panel.contentView as GridView
        grid.performItemClick(grid, 0, 0)
        assertEquals(String(Character.toChars(0x1F600)), chat.findViewById<EditText>(R.id.edtWriteMessage).text.toString())
        chat.findViewById<View>(R.id.ivEmozi).performClick()
        assertFalse(panel.isShowing)
    }

    @Test
    fun transcriptGoesToAValidAddressOnly() {
        val chat = chat()
        // The transcript dialog checks the address before sending. An empty field gives the
        // enter_email toast, an address with nothing after the @ gives enter_valid_mail, and only
        // a complete address puts a transcript mail in the server outbox.
        chat.findViewById<View>(R.id.ivEmail).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val email = dialog.findViewById<EditText>(R.id.etEnterEmail)
        dialog.findViewById<View>(R.id.btnSendMail).performClick()
        assertEquals(chat.getString(R.string.enter_email), ShadowToast.getTextOfLatestToast())
        email.setText("boss@")
        dialog.findViewById<View>(R.id.btnSendMail).performClick()
        assertEquals(chat.getString(R.string.enter_valid_mail), ShadowToast.getTextOfLatestToast())
        email.setText("boss@acme.example")
        dialog.findViewById<View>(R.id.btnSendMail).performClick()
        waitUntil("mailed") { server.locked { server.outbox.any { it["type"] == "transcript" } } }
        val mail = server.locked { server.outbox.first { it["type"] == "transcript" } }
        assertEquals("boss@acme.example", mail["to"])
        // The body lists each message as the sender's name, a colon and the text.
        assertTrue(mail["body"].toString().contains("Lina Haddad: Hello from v1"))
    }

    @Test
    fun transferMovesTheChatToTheOtherAgent() {
        // A second agent, a2, is connected first, so the transfer dialog lists exactly one other
        // agent.
        agentSocket("a2")
        val lina = Visitor("v1")
        val chat = chat()
        chat.findViewById<View>(R.id.llTransfer).performClick()
        waitUntil("agents") { ShadowDialog.getLatestDialog()?.findViewById<RecyclerView>(R.id.rvDialog)?.adapter?.itemCount == 1 }
        val agents = rows(ShadowDialog.getLatestDialog().findViewById(R.id.rvDialog))
        assertEquals("Omar Khalil", text(agents[0], R.id.tvUserName))
        agents[0].performClick()
        // Picking that agent closes the chat screen, shows successfully_transfered, sets the
        // chat's agent_id to a2 on the server and sends chatTransferred to the visitor.
        waitUntil("transferred") { chat.isFinishing }
        assertEquals(chat.getString(R.string.successfully_transfered), ShadowToast.getTextOfLatestToast())
        assertEquals("a2", server.locked { server.chat(server.visitor("v1")!!["visitor_message_id"])!!["agent_id"] })
        waitUntil("visitor told") { lina.received("chatTransferred").isNotEmpty() }
    }

    @Test
    fun endingTheChat() {
        val lina = Visitor("v1")
        val chat = chat()
        // Closing from the screen finishes it, marks the chat ended on the server and sends
        // chatEnded to the visitor.
        chat.findViewById<View>(R.id.llClose).performClick()
        waitUntil("closed") { chat.isFinishing }
        waitUntil("visitor told") { lina.received("chatEnded").isNotEmpty() }
        assertEquals("ended", server.locked { server.chat(server.visitor("v1")!!["visitor_message_id"])!!["status"] })
    }

    @Test
    fun theVisitorEndingOrLeavingTurnsInputOffForHerChatOnly() {
        val karim = Visitor("v2")
        openChat("v2")
        val lina = Visitor("v1")
        val chat = chat()
        karim.emit("endChat")
        karim.socket.close()
        waitUntil("karim offline") { server.locked { server.visitor("v2")!!["online"] == false } }
        // Visitor v2 ending the chat and leaving must not affect this screen, which shows v1:
        // input stays enabled and the banner stays hidden. waitUntil with true only lets pending
        // events run first.
        waitUntil("events") { true }
        assertTrue(chat.findViewById<EditText>(R.id.edtWriteMessage).isEnabled)
        assertEquals(View.GONE, chat.findViewById<View>(R.id.llView).visibility)

        // Only when this chat's own visitor disconnects does input turn off, the bottom bar hide,
        // removeUserList show and the banner end with is_offline.
        lina.socket.close()
        waitUntil("input off") { !chat.findViewById<EditText>(R.id.edtWriteMessage).isEnabled }
        assertEquals(View.GONE, chat.findViewById<View>(R.id.llBottom).visibility)
        assertEquals(View.VISIBLE, chat.findViewById<View>(R.id.removeUserList).visibility)
        waitUntil("offline banner") { chat.findViewById<TextView>(R.id.tvMessage).text.endsWith(chat.getString(R.string.is_offline)) }
        assertEquals(View.VISIBLE, chat.findViewById<View>(R.id.llView).visibility)
    }

    @Test
    fun theVisitorEndingTheChatIsShown() {
        val lina = Visitor("v1")
        val chat = chat()
        lina.emit("endChat")
        waitUntil("input off") { !chat.findViewById<EditText>(R.id.edtWriteMessage).isEnabled }
        assertEquals("Lina Haddad " + chat.getString(R.string.left), chat.findViewById<TextView>(R.id.tvMessage).text.toString())
        // Idling the main looper for 11 seconds runs anything posted with a delay. The banner must
        // still be visible afterwards.
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS)
        assertEquals(View.VISIBLE, chat.findViewById<View>(R.id.llView).visibility)
    }

    @Test
    fun cannedReplyIsSent() {
        loggedIn()
        // Home is opened first and the test waits until all ten canned messages are in
        // AppSession.arrCannedMessage, which the template dialog lists.
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        waitUntil("canned loaded") { com.taltadex.drdsh.utils.AppSession.arrCannedMessage.size == 10 }
        val lina = Visitor("v1")
        val chat = chat()
        chat.findViewById<View>(R.id.ivTemplateMessage).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val templates = rows(dialog.findViewById(R.id.rvDialog))
        assertEquals("Greeting", text(templates[0], R.id.tvTitle))
        // Tapping the second template sends its text as a message and dismisses the dialog.
        templates[1].performClick()
        waitUntil("sent") { chat.arrayChat.any { it.message == "Orders arrive within 3 working days." } }
        assertFalse(dialog.isShowing)
        waitUntil("visitor got it") { lina.received("newAgentMessage").isNotEmpty() }
        // Finishes the extra home screen opened for this test.
        home.finish()
    }

    @Test
    fun informationAndBlockingFromTheChat() {
        val chat = chat()
        chat.findViewById<View>(R.id.llInfo).performClick()
        // nextStarted yields the intent the chat screen started for the given class, and that
        // intent builds the screen to inspect.
        val info = Robolectric.buildActivity(UserInformationActivity::class.java, nextStarted(chat, UserInformationActivity::class.java)).setup().get()
        assertEquals("Lina Haddad", info.findViewById<TextView>(R.id.tvName).text)
        assertEquals("lina@mail.example", info.findViewById<TextView>(R.id.tvEmail).text)
        assertEquals("198.51.100.7", info.findViewById<TextView>(R.id.tvIpAddress).text)

        // Blocking from the chat opens the block list with the visitor's IP address already filled
        // in.
        chat.findViewById<View>(R.id.llBlockUser).performClick()
        val block = Robolectric.buildActivity(BlockedListsActivity::class.java, nextStarted(chat, BlockedListsActivity::class.java)).setup().get()
        assertEquals("198.51.100.7", block.findViewById<EditText>(R.id.edtIPAddress).text.toString())
    }

    @Test
    fun unreadMessagesFromOtherChats() {
        loggedIn()
        // v2 has its own open chat and home is running, so v2's messages count as unread elsewhere
        // while v1's chat is on screen.
        openChat("v2")
        val karim = Visitor("v2")
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        waitUntil("home list") { home.arrayUserListing.any { it.id == "v2" } }
        val chat = chat()
        assertEquals(View.GONE, chat.findViewById<View>(R.id.llMessageUnread).visibility)
        karim.emit("sendMessage", "message" to "Hello?")
        karim.emit("sendMessage", "message" to "Anyone?")
        waitUntil("counted on home") { AppPreferences.getInstance(app).currentUsersDetails.any { it.id == "v2" && it.messageUnRead == 2 } }
        waitUntil("badge") { chat.findViewById<View>(R.id.llMessageUnread).visibility == View.VISIBLE }
        // The stored list counts both of v2's messages, yet the badge reads 1 for these two
        // messages from one chat.
        assertEquals("1", chat.findViewById<TextView>(R.id.tvMessageUnreadCount).text)
        // they stay out of this chat and are not reported read
        assertTrue(chat.arrayChat.none { it.message == "Hello?" || it.message == "Anyone?" })
        // Messages from another chat must neither enter this arrayChat nor get a readAt on the
        // server.
        assertTrue(messages("v2").none { it["readAt"] != null })
        // The badge opens a dialog of waiting chats. Choosing one starts ChatActivity for v2 and
        // resets v2's stored unread count to 0.
        chat.findViewById<View>(R.id.llMessageUnread).performClick()
        val waiting = rows(ShadowDialog.getLatestDialog().findViewById(R.id.rvDialog))
        assertEquals("Karim Said", text(waiting[0], R.id.tvUserName))
        waiting[0].performClick()
        assertEquals("v2", (nextStarted(chat, ChatActivity::class.java).getSerializableExtra("currDrdshUser") as DrdshUser).id)
        assertEquals(0, AppPreferences.getInstance(app).currentUsersDetails.first { it.id == "v2" }.messageUnRead)
    }
}
