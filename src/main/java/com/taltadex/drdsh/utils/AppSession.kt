/*
 * Holds mutable session state for the whole app in companion fields shared across the process:
 * auth and socket identifiers, locale and currency defaults, permission flags, visitor queues and
 * the socket connection.
 */
package com.taltadex.drdsh.utils

import android.provider.Settings
import com.github.nkzawa.socketio.client.Socket
import com.taltadex.drdsh.model.DrdshUser
import com.taltadex.drdsh.models.CannedMessage

class AppSession {
    companion object {
        var userTokenIsValid = false
        var socketUserId = ""
        var id = ""
        var locale=   "ar"
        var userToken="";
        var token=""
        var deviceId: String = ""
        var deviceType= "android"
        var account_type = "1"
        var app_currency= "SAR"
        var checkLocationPermission =false;
        var cameraPermission =false;
        var arrCannedMessage = ArrayList<CannedMessage>()
        var checkBookingPageOpen = false
        var isLocaleEnglish = false
        /**
         * Runs on first access to any field here and reads the device's ANDROID_ID through
         * MyApplication.appContext, which must already be set by then.
         */
        init {
            deviceId= Settings.Secure.getString(
                MyApplication.appContext.contentResolver,
                Settings.Secure.ANDROID_ID
            );

        }
        var userWaitingQueueList = ArrayList<DrdshUser>()
        var userConnectedQueueList = ArrayList<DrdshUser>()
        var arrConnectedVisitorList = ArrayList<DrdshUser>()
        var requestTest = ArrayList<DrdshUser>()
        var mSocket : Socket?=null
    }


}
