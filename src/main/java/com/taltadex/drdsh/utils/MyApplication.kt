/*
 * onCreate sets the static instance and appContext before any activity runs. It may also rewrite
 * the server addresses that other classes read from WebConstant and Constant.
 */
package com.taltadex.drdsh.utils

import android.app.Application
import android.content.Context
import com.taltadex.drdsh.netUtils.WebConstant

/**
 * The Application: keeps itself and its context for code that has no Context at hand.
 */
class MyApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
        appContext = applicationContext
        // The one setting that points every server address the app uses at another server, such
        // as the chat server replacement in stubs/server; without it the built-in addresses stand.
        System.getProperty(SERVER_SETTING)?.let { server ->
            WebConstant.BASE_URL = server
            WebConstant.API_URL = server
            // With the setting S, sockets go to S followed by /dc/socket-connect and images load
            // from S followed by /uploads/images/.
            WebConstant.SOCKET_URL = "$server/dc/socket-connect"
            Constant.IMAGEBASEURL = "$server/uploads/images/"
            Constant.CHARURL = "$server/uploads/m/"
        }
    }

    companion object {
        const val SERVER_SETTING = "drdsh.server"
        lateinit var instance: MyApplication
        lateinit var appContext: Context
    }
}
