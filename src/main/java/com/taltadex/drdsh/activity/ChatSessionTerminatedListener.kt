/*
 * Socket listener for a chat session ending. It passes the raw event arguments unchanged to
 * ChatSessionTerminatedRunnable on the activity's UI thread.
 */
package com.taltadex.drdsh.activity

import com.github.nkzawa.emitter.Emitter

class ChatSessionTerminatedListener(val activity:ChatActivity): Emitter.Listener{
    override fun call(vararg args: Any?) {
        this.activity.currActivity.runOnUiThread(ChatSessionTerminatedRunnable(this,args))
    }
}
