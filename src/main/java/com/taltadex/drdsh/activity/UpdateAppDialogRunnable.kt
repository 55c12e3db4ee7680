/*
 * Runnable that shows a non-cancelable dialog from update_app_dialog, with a message built around
 * the given version and a button that opens the Play Store page for this app's package.
 */
package com.taltadex.drdsh.activity

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import com.taltadex.drdsh.R

class UpdateAppDialogRunnable(val activity: HomeActivity, private val appVersion: String): Runnable {

    override fun run() {
        val builder = AlertDialog.Builder(activity.currActivity)
        val inflater = activity.currActivity.layoutInflater
        val dialogView = inflater.inflate(R.layout.update_app_dialog, null)
        builder.setView(dialogView)
        builder.setCancelable(false)

        // show() creates and displays the dialog, so the window used below is already set up.
        val dialog = builder.show()
        // Joined as title_update_details + "40 (" + appVersion + title_update_details_2;
        // appVersion "1.5" puts "40 (1.5" between the two resources.
        dialogView.findViewById<TextView>(R.id.updateMessageDetails).text = (activity.resources.getString(R.string.title_update_details)
                + "40 (" + appVersion + activity.resources.getString(R.string.title_update_details_2))

        dialogView.findViewById<TextView>(R.id.btnUpdateNow).setOnClickListener { v ->
            dialog.dismiss()

            // When no app handles the VIEW intent, the exception is ignored and the dialog is
            // already dismissed.
            try {
                activity.startActivity(Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + activity.currActivity.packageName)))
            } catch (anfe: ActivityNotFoundException) {
            }
        }
        // Full width, height fitted to the content.
        dialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.window!!.setGravity(Gravity.CENTER)
        // Colour 0 is fully transparent, so only the inflated layout's own background shows.
        dialog.window!!.setBackgroundDrawable(
                ColorDrawable(0))
        dialog.show()
    }
}
