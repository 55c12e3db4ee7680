/*
 * Converts date and time strings between server and display formats, and provides the app's
 * snackbar, toast, progress and no-connection dialogs, keyboard hiding and text cleanup, all
 * through the companion object. The date helpers share companion-level SimpleDateFormat instances,
 * so any change to a format's time zone carries over to every later caller. The init block sets
 * those zones first. The string converters return their input unchanged when parsing fails. The
 * connectivity check shows a dialog only when a network type reports DISCONNECTED. That dialog is
 * stored in a shared field, so showing it again replaces the earlier one.
 */
package com.taltadex.drdsh.utils

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.android.material.snackbar.Snackbar
import com.taltadex.drdsh.R
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

public class AppUtils {
    companion object {

        /**
         * Server date-time pattern, read as UTC. getDateTime, getTime and getDate parse their
         * input with it.
         */
        var serverDateTimeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
        /**
         * The trailing 'Z' is quoted, so it is matched as literal text and the zone comes only
         * from the timeZone set on this format.
         */
        var mongoDateTimeFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH)
        var serverDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
        var serverTimeFormat = SimpleDateFormat("HH:mm:ss", Locale.ENGLISH)
        var displayDateFormat = SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH)
        var displayDateFormat2 = SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH)
        var displayDateTimeFormat = SimpleDateFormat("MMM-dd-yy hh:mm a", Locale.ENGLISH)
        var displayTimeFormat = SimpleDateFormat("hh:mm a", Locale.ENGLISH)
        /**
         * This format, serverChatUTCDateTimeFormat and targetTimeFormat get no zone in init, so
         * they use the device default zone unless a caller changes it.
         */
        var displayDateFormatOffline = SimpleDateFormat("dd/MM/yyyy hh:mm a", Locale.ENGLISH)
        var serverChatUTCDateTimeFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH)
        /**
         * The no-connection dialog last shown by dialogInternet, kept so the next call can dismiss
         * it first.
         */
        private var dialog: Dialog? = null
        val targetTimeFormat = SimpleDateFormat("hh:mm a", Locale.ENGLISH)

        /**
         * Created lazily by getInstance.
         */
        private var mInstance: AppUtils? = null

        // Server formats are in UTC, display formats in the device's time zone
        init {
            serverDateTimeFormat.timeZone = TimeZone.getTimeZone("UTC")
            mongoDateTimeFormat.timeZone = TimeZone.getTimeZone("UTC")
            serverDateFormat.timeZone = TimeZone.getTimeZone("UTC")
            serverTimeFormat.timeZone = TimeZone.getTimeZone("UTC")
            displayDateTimeFormat.timeZone = TimeZone.getDefault()
            displayDateFormat.timeZone = TimeZone.getDefault()
            displayDateFormat2.timeZone = TimeZone.getDefault()
            displayTimeFormat.timeZone = TimeZone.getDefault()
        }


        /**
         * The snackbar attaches to textView's view hierarchy; activity is used only to resolve
         * colours. The 1000 is a custom duration in milliseconds.
         */
        fun showSnackBar(
            activity: Activity,
            textView: TextView,
            message: String
        ) {
            //Instantiate a snackBar showing the message.
            val snackbar: Snackbar = Snackbar.make(
                textView,
                message, 1000
            )
            snackbar.view.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorRed))
            // Uses the Material library's own message view id to recolour the text.
            snackbar.view.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).setTextColor(ContextCompat.getColor(activity, R.color.colorWhite))

            //show snackbar.
            snackbar.show()
        }

        /**
         * Parses a date-only server string as UTC midnight and prints it in the device zone. For
         * example, "2021-03-05" in a UTC-5 zone becomes "04/03/2021".
         */
        fun getDateByDate(dateStr: String): String {
            var date = dateStr
            try {
                val input: Date? = serverDateFormat.parse(dateStr)

                date = displayDateFormat.format(input)
            } catch (ex: Exception) {
                ex.printStackTrace()
            } finally {
                // Returning from finally swallows any exception, so unparseable input comes back
                // as given.
                return date
            }
        }

        /**
         * For example, "2021-03-05 14:30:00" in a UTC+2 zone becomes "Mar-05-21 04:30 PM".
         */
        fun getDateTime(dateStr: String): String {
            var date = dateStr
            try {
                val input: Date? = serverDateTimeFormat.parse(dateStr)

                date = displayDateTimeFormat.format(input)
            } catch (ex: Exception) {
                ex.printStackTrace()
            } finally {
                return date
            }
        }

        /**
         * Keeps only the local clock time; the same input as above gives "04:30 PM".
         */
        fun getTime(dateStr: String): String {
            var date = dateStr
            try {
                val input: Date? = serverDateTimeFormat.parse(dateStr)

                date = displayTimeFormat.format(input)
            } catch (ex: Exception) {
                ex.printStackTrace()
            } finally {
                return date
            }
        }

        /**
         * The date is taken after shifting to the device zone, so it can differ from the server's
         * calendar day near midnight.
         */
        fun getDate(dateStr: String): String {
            var date = dateStr
            try {
                val input: Date? = serverDateTimeFormat.parse(dateStr)

                date = displayDateFormat.format(input)
            } catch (ex: Exception) {
                ex.printStackTrace()
            } finally {
                return date
            }
        }

        /**
         * A time-only string parses onto 1 January 1970 UTC, so the offset applied is the device
         * zone's offset on that date, not today's. For example, "18:00:00" in UTC+3 gives "09:00
         * PM".
         */
        fun getTimeFromTime(timeStr: String): String {
            var times: String = timeStr
            try {
                val input = serverTimeFormat.parse(timeStr)

                times = displayTimeFormat.format(input)
            } catch (ex: Exception) {
                ex.printStackTrace()
            } finally {
                return times
            }
        }

        /**
         * Inverse of getTimeFromTime: "09:00 PM" in UTC+3 gives "18:00:00".
         */
        fun getServerTime(timeStr: String): String {
            var times = timeStr
            try {
                val input: Date? = displayTimeFormat.parse(timeStr)
                times = serverTimeFormat.format(input)
            } catch (ex: Exception) {
                ex.printStackTrace()
            } finally {
                return times
            }
        }

        fun getUTCTime(timeStr: String): String {
            // Both zones are set again on every call, undoing any change made elsewhere, for
            // example by convertDateFormat.
            mongoDateTimeFormat.timeZone = TimeZone.getTimeZone("UTC")
            return try {
                val formattedDate: Date? = mongoDateTimeFormat.parse(timeStr)
                displayDateTimeFormat.timeZone = TimeZone.getDefault()
                displayDateTimeFormat.format(formattedDate)
            }  catch (e: ParseException) {
                e.printStackTrace()
                timeStr
            }
        }

        /**
         * Does nothing when activity is null or no view has focus.
         */
        fun hideKeyboard(activity: Activity?) {
            if (activity != null) {
                if (activity.currentFocus != null && activity.currentFocus!!.windowToken != null) {
                    val inputMethodManager = activity
                        .getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
                    try {
                        // currentFocus is read again here. If it became null after the check, the
                        // resulting NullPointerException is ignored.
                        inputMethodManager.hideSoftInputFromWindow(
                            activity.currentFocus!!.windowToken,
                            0
                        )
                    } catch (e: NullPointerException) {
                    }
                }
            }
        }

        /**
         * Returns the same AppUtils on every call. The class has no instance members, so the
         * instance carries no state.
         */
        fun getInstance(): AppUtils {

            if (mInstance == null) {
                mInstance = AppUtils()
            }
            return mInstance!!
        }

        fun setText(textView: TextView, text: String?) {
            // Both null and the text "null", in any case, show as "N/A".
            textView.text = if (text == null || text.equals("null", ignoreCase = true)) "N/A" else text
        }


        /**
         * Returns "" for null or "null" without touching either format. Otherwise it parses in
         * UTC, round-trips through originalFormat in the device zone, and prints with targetFormat
         * in its own zone. For example, "2021-03-05 14:30:00" with serverDateTimeFormat and
         * targetTimeFormat in UTC+2 gives "04:30 PM".
         */
        fun convertDateFormat(
            dateTimeString: String?,
            originalFormat: SimpleDateFormat,
            targetFormat: SimpleDateFormat
        ): String {
            if (dateTimeString != null && !dateTimeString.equals("null", ignoreCase = true)) {
                originalFormat.timeZone = TimeZone.getTimeZone("UTC")

                return try {
                    val date = originalFormat.parse(dateTimeString)
                    // originalFormat stays in the device zone after a successful call. If it is
                    // one of the shared server formats, later getDateTime, getTime and getDate
                    // calls then read their input as local time until its zone is reset. On
                    // failure it stays in UTC.
                    originalFormat.timeZone = TimeZone.getDefault()
                    targetFormat.format(originalFormat.parse(originalFormat.format(date)))
                }  catch (e: Exception) {
                    e.printStackTrace()
                    dateTimeString
                }
            }
            return ""
        }

        fun showToast(activity: Activity?, message: String, isError: Boolean) {
            if (activity != null) {
                // Builds the toast from a bold TextView instead of the default layout. Errors use
                // the red background and other messages the primary colour.
                val mToast = Toast(activity)

                val layoutParam = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER.toFloat()
                )
                val text = TextView(activity)
                text.setPadding(15, 15, 15, 15)
                text.setTypeface(text.typeface, Typeface.BOLD)
                text.setTextColor(ContextCompat.getColor(activity,R.color.colorWhite))
                text.text = message
                if (isError) {
                    text.setBackgroundColor(ContextCompat.getColor(activity,R.color.colorRed))
                } else {
                    text.setBackgroundColor(ContextCompat.getColor(activity,R.color.colorPrimary))
                }
                text.layoutParams = layoutParam
                mToast.view = text
                mToast.duration = Toast.LENGTH_LONG
                mToast.show()
            }

        }

        fun getText(edittext: TextView?): String {
            return if (edittext != null && edittext.text != null) {
                // The trim drops every character up to and including space, so control characters
                // go too.
                edittext.text.toString().trim { it <= ' ' }
            } else ""
        }

        fun checkNull(str: String?): String {
            // Like setText, but maps null and "null" to an empty string.
            return if (str == null || str.equals("null", ignoreCase = true)) "" else str
        }

        /**
         * Overload picked at compile time for EditText arguments; it gives the same result as the
         * TextView version.
         */
        fun getText(edittext: EditText?): String {
            return if (edittext != null && edittext.text != null) {
                edittext.text.toString().trim { it <= ' ' }
            } else ""
        }

        /**
         * The dialog cannot be cancelled, so the user must choose a settings screen. Each button
         * starts that screen for a result with requestCode, through the fragment when one is
         * given, so the result reaches that fragment.
         */
        private fun dialogInternet(activity: Activity, fragment: Fragment?, requestCode: Int) {
            // Dismisses any earlier instance so only one is on screen.
            if (dialog != null && dialog!!.isShowing) {
                dialog!!.dismiss()
            }
            val alertDialog = AlertDialog.Builder(activity)
            alertDialog.setTitle(activity.getString(R.string.noConnection))
            alertDialog.setMessage(activity.getString(R.string.turnOnInternet))
            alertDialog.setCancelable(false)
            alertDialog.setNegativeButton(activity.getString(R.string.mobileData)
            ) { dialog, which ->
                val intent = Intent(Settings.ACTION_DATA_ROAMING_SETTINGS)
                if (fragment == null) activity.startActivityForResult(intent, requestCode) else fragment.startActivityForResult(
                    intent,
                    requestCode
                )
            }
            alertDialog.setPositiveButton(activity.getString(R.string.wifi)
            ) { dialog, which ->
                val intent = Intent(Settings.ACTION_WIFI_SETTINGS)
                if (fragment == null) activity.startActivityForResult(intent, requestCode) else fragment.startActivityForResult(
                    intent,
                    requestCode
                )
            }


            dialog = alertDialog.show()
        }

        fun isInternetOn(
            activity: Activity,
            fragment: Fragment?,
            requestCode: Int
        ): Boolean { // get Connectivity Manager object to check connection
            val connectivityManager = activity
                .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

            // True if mobile or Wi-Fi is CONNECTED or CONNECTING.
            if (connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)?.state == NetworkInfo.State.CONNECTED ||
                connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)?.state == NetworkInfo.State.CONNECTING ||
                connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)?.state == NetworkInfo.State.CONNECTING ||
                connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)?.state == NetworkInfo.State.CONNECTED
            ) {

                return true
            } else if (connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)?.state == NetworkInfo.State.DISCONNECTED ||
                connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)?.state == NetworkInfo.State.DISCONNECTED
            ) {
                dialogInternet(activity, fragment, requestCode)
            }
            return false
        }


        /**
         * The dialog is returned even when the activity is finishing and it was not shown, so
         * callers can always pass it to hideProgress. setCanceledOnTouchOutside(false) blocks only
         * outside taps, not the back button.
         */
        fun showProgress(activity: Activity): Dialog {
            val dialog = Dialog(
                activity,
                android.R.style.Theme_Panel
            )
            dialog.setContentView(R.layout.dialog_progress)
            dialog.setCanceledOnTouchOutside(false)
            if (!activity.isFinishing) dialog.show()
            return dialog
        }

        fun hideProgress(overlayDialog: Dialog) {
            try {
                // Any exception from dismiss is ignored.
                if (overlayDialog.isShowing) overlayDialog.dismiss()
            } catch (ex: Exception) {
            }
        }

        fun printLogs(tag: String, value: String) {
            // Logs at debug level.
            Log.d(tag, value)
        }
    }
}
