/*
 * Reads the version name of the app's own package from PackageManager and asks Play services
 * whether they can be used.
 */
package com.taltadex.drdsh.utils

import android.content.Context
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

/**
 * App version and Play services checks for the update offer.
 */
class AppUtility {
    companion object {
        /** The installed version, e.g. "1.41". */
        val appVersion: String
            get() = getVersionName(MyApplication.appContext) ?: ""

        fun getVersionName(context: Context): String? =
            context.packageManager.getPackageInfo(context.packageName, 0).versionName

        fun isGooglePlayServicesAvailable(context: Context): Boolean =
            GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
    }
}
