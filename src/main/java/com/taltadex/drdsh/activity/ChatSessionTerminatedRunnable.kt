/*
 * Reacts on the UI thread to a session-ended event whose first argument is JSON with a "vid"
 * field. It changes something only when that id matches the activity's current user: the user is
 * then removed from the list saved in AppPreferences, and the chat screen is locked. Any
 * exception, such as a missing "vid", malformed JSON or a null current user, is caught and only
 * logged. A failure after the save step can leave the saved list updated but the screen unlocked.
 */
package com.taltadex.drdsh.activity

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.taltadex.drdsh.R
import com.taltadex.drdsh.utils.AppPreferences
import hani.momanii.supernova_emoji_library.Helper.EmojiconEditText
import org.json.JSONObject

class ChatSessionTerminatedRunnable(private val listener:ChatSessionTerminatedListener,private val args:Array<out Any?>): Runnable{
    override fun run() {
        try {
            if (args.isNotEmpty() && args[0] != null) {
                val sessionData = JSONObject(args[0].toString())

                val vid = sessionData.getString("vid")
                // Drop the ended visitor from the saved users and lock the chat input
                if (vid == this.listener.activity.currDrdshUser!!.id) {
                    val users =  AppPreferences.getInstance(this.listener.activity.currContext).currentUsersDetails
                    // Every saved entry with this id is removed, not only the first. Each removal
                    // reads the saved list again, drops the entry and writes the list back.
                    for (user in users) {
                        if (user.id == vid) {
                            val getUsers =  AppPreferences.getInstance(this.listener.activity.currContext).currentUsersDetails
                            getUsers.remove(user)
                            AppPreferences.getInstance(this.listener.activity.currContext).saveCurrentUsersDetails(getUsers)
                        }
                    }
                    // Shows the remove-user icon, hides the close and bottom bars, disables typing,
                    // and shows the banner that the visitor left.
                    val removeUserList = this.listener.activity.findViewById<ImageView>(R.id.removeUserList)
                    removeUserList.visibility = View.VISIBLE
                    val llClose = this.listener.activity.findViewById<LinearLayout>(R.id.llClose)
                    llClose.visibility = View.GONE
                    val llBottom = this.listener.activity.findViewById<LinearLayout>(R.id.llBottom)
                    llBottom.visibility = View.GONE
                    val edtWriteMessage = this.listener.activity.findViewById<EmojiconEditText>(R.id.edtWriteMessage)
                    edtWriteMessage.isEnabled = false
                    // showPopup receives the current user and the reason text "left".
                    this.listener.activity.showPopup(this.listener.activity.currDrdshUser, "left")
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
