/*
 * Opens the queue settings screen after logging in and finds each tab's fragment view by its type.
 * It checks that the general and auto-accept tabs load the agent's settings from the test server
 * and validate input. On a good save they write the values back and finish the screen, and the
 * general tab also refreshes the stored agent details. agent reads one field of agent a1 from the
 * server, so the assertions see what was actually saved.
 */
package com.taltadex.drdsh

import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.taltadex.drdsh.activity.QueueActivity
import com.taltadex.drdsh.fragments.AutoAcceptFragment
import com.taltadex.drdsh.fragments.GeneralFragment
import com.taltadex.drdsh.utils.AppPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The queue settings tabs. */
@RunWith(RobolectricTestRunner::class)
class QueueSettingsTest : AppTestBase() {

    private fun queue(): QueueActivity {
        loggedIn()
        return Robolectric.buildActivity(QueueActivity::class.java).setup().get()
    }

    /**
     * Takes the first fragment of the given type from the activity's fragment manager and returns
     * its view. requireView throws if that fragment has no view yet.
     */
    private inline fun <reified T : Fragment> QueueActivity.tab(): View =
        supportFragmentManager.fragments.first { it is T }.requireView()

    private fun agent(key: String) = server.locked { server.agent("a1")!![key] }

    @Test
    fun generalLoadsEditsAndSavesTheSettings() {
        val queue = queue()
        val general = queue.tab<GeneralFragment>()
        val email = general.findViewById<EditText>(R.id.edtAgentEmail)
        waitUntil("settings loaded") { email.text.toString() == "sara@acme.example" }
        // The loaded interval and repeat values are shown as text: 5 followed by the seconds
        // label, and the "twice" label.
        assertEquals("5 " + queue.getString(R.string.second), general.findViewById<TextView>(R.id.tvTimeInterval).text)
        assertEquals(queue.getString(R.string.twice), general.findViewById<TextView>(R.id.tvRequestStatus).text)

        email.setText("sara.n@acme.example")
        general.findViewById<View>(R.id.rlNotificationInterval).performClick()
        // The pickers open as dialogs whose rows are the options. As the asserts below show, row 3
        // of the interval list is saved as 20 and row 4 of the repeat list as 4.
        rows(ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.rvDialog))[3].performClick()
        general.findViewById<View>(R.id.rlNotificationRepeatInterval).performClick()
        rows(ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.rvDialog))[4].performClick()
        // The checked box is saved on the server as the integer 1, not as a boolean.
        general.findViewById<CheckBox>(R.id.cbDisableAudioAlert).isChecked = true
        general.findViewById<View>(R.id.btnOk).performClick()
        waitUntil("saved") { queue.isFinishing }
        assertEquals("sara.n@acme.example", agent("email"))
        assertEquals(20, agent("chat_request_notification_interval"))
        assertEquals(4, agent("chat_request_notification_repeat"))
        assertEquals(1, agent("disable_audio_alert"))
        assertEquals(queue.getString(R.string.setting_updated), ShadowToast.getTextOfLatestToast())
        // The saved interval is also copied into the agent details stored in AppPreferences.
        assertEquals(20, AppPreferences.getInstance(app).userDetails!!.chatRequestNotificationInterval)
    }

    @Test
    fun generalRejectsEmptyFields() {
        val queue = queue()
        val general = queue.tab<GeneralFragment>()
        waitUntil("settings loaded") { general.findViewById<EditText>(R.id.edtAgentEmail).text.isNotEmpty() }
        // An email of only spaces is rejected like an empty one. Errors show for one field per
        // click, and the screen stays open.
        general.findViewById<EditText>(R.id.edtAgentEmail).setText(" ")
        general.findViewById<View>(R.id.btnOk).performClick()
        assertEquals(View.VISIBLE, general.findViewById<View>(R.id.tvAgentEmailErr).visibility)
        general.findViewById<EditText>(R.id.edtAgentEmail).setText("sara@acme.example")
        general.findViewById<EditText>(R.id.edtDefaultMessage).setText("")
        general.findViewById<View>(R.id.btnOk).performClick()
        assertEquals(View.GONE, general.findViewById<View>(R.id.tvAgentEmailErr).visibility)
        assertEquals(queue.getString(R.string.cant_be_empty), general.findViewById<TextView>(R.id.tvDefaultMsgErr).text)
        assertFalse(queue.isFinishing)
    }

    @Test
    fun autoAcceptSavesTimeAndFlagAndKeepsTheOtherSettings() {
        val queue = queue()
        val auto = queue.tab<AutoAcceptFragment>()
        val time = auto.findViewById<EditText>(R.id.edtAutoAcceptTime)
        waitUntil("settings loaded") { time.text.toString() == "10" }
        // The time field stays disabled until the edit icon is clicked.
        assertFalse(time.isEnabled)
        auto.findViewById<View>(R.id.ivEdit).performClick()
        assertTrue(time.isEnabled)
        time.setText("")
        auto.findViewById<View>(R.id.btnOk).performClick()
        // An empty time is reported by a toast rather than by an inline error.
        assertEquals(queue.getString(R.string.enter_auto_accept_time), ShadowToast.getTextOfLatestToast())

        time.setText("30")
        auto.findViewById<CheckBox>(R.id.cbAutoAccept).isChecked = true
        auto.findViewById<View>(R.id.btnOk).performClick()
        waitUntil("saved") { queue.isFinishing }
        assertEquals(30, agent("invitation_waiting_time"))
        assertEquals(1, agent("auto_accept"))
        // The repeat and interval keep their loaded values of 2 and 5, so saving this tab must not
        // reset fields it does not show.
        assertEquals(2, agent("chat_request_notification_repeat"))
        assertEquals(5, agent("chat_request_notification_interval"))
    }
}
