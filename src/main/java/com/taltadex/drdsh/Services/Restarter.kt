package com.taltadex.drdsh.Services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import android.widget.Toast

class Restarter : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        Log.i("Broadcast Listened", "Service tried to stop")
        Toast.makeText(context, "Service restarted", Toast.LENGTH_SHORT).show()
        // From API 26 (Android O) a service started from the background must use
        // startForegroundService, after which the service calls startForeground; older versions use
        // startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Throws if the receiver is given a null context.
            context!!.startForegroundService(Intent(context, SocketService::class.java).putExtra(SocketService.FOREGROUND, true))
        } else {
            context!!.startService(Intent(context, SocketService::class.java))
        }
    }
}
