/*
 * Shows the splash layout for three seconds, then opens HomeActivity when AppPreferences holds
 * stored user details and LoginActivity otherwise.
 */
package com.taltadex.drdsh.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import com.taltadex.drdsh.R
import com.taltadex.drdsh.utils.AppPreferences

class SplashActivity : LocalizeDarkUtility() {
 private var currActivity: Activity = this
 private var fcmId = ""

 override fun onCreate(savedInstanceState: Bundle?) {
  super.onCreate(savedInstanceState)
  setContentView(R.layout.activity_splash)
  // The Handler takes the looper of the thread running onCreate, so the check and navigation run
  // on the main thread.
  Handler().postDelayed({
   if (AppPreferences.getInstance(currActivity).userDetails != null) {
    goToHomeScreen()
   } else {
    val intent = Intent(currActivity, LoginActivity::class.java)
    startActivity(intent)

   }
  }, 3000)

 }

 private fun goToHomeScreen() {
  HomeActivity.open(currActivity)
 }
}
