/*
 * Runs a filter screen for a visitor list: the caller passes name, email, phone and start and end
 * date text in, the user edits them, and Apply sends all five back as the activity result. open()
 * starts the screen for a result with FILTER_REQUEST_HOME. onCreate wires the click listener and
 * copies the extras into the fields and views. The two date pickers then overwrite startDate or
 * endDate. The text boxes are read only when Apply is pressed, but the dates are kept in fields
 * because their labels are set only by code.
 */
package com.taltadex.drdsh.activity

import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.taltadex.drdsh.R
import com.taltadex.drdsh.adapter.FilterAdapter
import com.taltadex.drdsh.adapter.FilterTypeAdapter
import com.taltadex.drdsh.model.DrdshUser
import com.taltadex.drdsh.models.Filter
import com.taltadex.drdsh.utils.AppUtils
import com.taltadex.drdsh.utils.DateUtils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class FilterVisitorListActivity : LocalizeDarkUtility(), View.OnClickListener {

    private var dialog: Dialog? = null
    private var filterCategory: Array<String>? = null
    private var mFilterAdapter: FilterAdapter? = null
    private var mFilterTypeAdapter: FilterTypeAdapter? = null
    private var currActivity: Activity = this
    private var filterTypeString = ArrayList<Filter>()
    private var arrSelectedFilter = ArrayList<Filter>()
    private var arrConnectedVisitorList = ArrayList<DrdshUser>()
    private var name: String = ""
    private var email: String = ""
    private var phone: String = ""
    /**
     * Formatted date text as shown on the labels; empty means no date bound, whether it came that
     * way from the caller or was reset by Clear.
     */
    private var startDate: String = ""
    private var endDate: String = ""
    private var startDateNew = Date()
    private var endDateNew = Date()


    companion object {
        // The caller must handle onActivityResult with FILTER_REQUEST_HOME and read the same five
        // extra keys that Apply writes back. Every argument must be non-null, because getIntentDat
        // unwraps each extra with !!.
        fun open(currActivity: Activity, name: String, email: String, phone: String, startDate: String, endDate: String) {
            val intent = Intent(currActivity, FilterVisitorListActivity::class.java)
            intent.putExtra("name", name)
            intent.putExtra("email", email)
            intent.putExtra("phone", phone)
            intent.putExtra("startDate", startDate)
            intent.putExtra("endDate", endDate)
            currActivity.startActivityForResult(intent, FILTER_REQUEST_HOME)
        }

        // Request code shared by open() and the caller's onActivityResult check.
        val FILTER_REQUEST_HOME = 12345


    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_visitor_list_filter)
        findViewById<TextView>(R.id.tvTitle).let {
            it.text = getString(R.string.filter)
        }
        setListener()
        getIntentDat()
    }

    /**
     * Each extra is force-unwrapped, so starting this screen other than through open() can throw
     * if any key is missing. The fields are seeded as well as the views, so pressing Apply with no
     * changes returns the caller's own values.
     */
    private fun getIntentDat() {
        intent?.let {
            name = it.getStringExtra("name")!!
            email = it.getStringExtra("email")!!
            phone = it.getStringExtra("phone")!!
            startDate = it.getStringExtra("startDate")!!
            endDate = it.getStringExtra("endDate")!!
            findViewById<TextView>(R.id.tvStartDate).text = startDate
            findViewById<TextView>(R.id.tvEndDate).text = endDate
            AppUtils.setText(findViewById<EditText>(R.id.etUserName), name)
            AppUtils.setText(findViewById<EditText>(R.id.etEmail), email)
            AppUtils.setText(findViewById<EditText>(R.id.etPhone_number), phone)
        }
    }


    private fun setListener() {

        findViewById<ImageView>(R.id.ivClose).setOnClickListener(this)
        findViewById<TextView>(R.id.btn_apply_filter).setOnClickListener(this)
        findViewById<TextView>(R.id.btn_clear).setOnClickListener(this)
        findViewById<TextView>(R.id.tvEndDate).setOnClickListener(this)
        findViewById<TextView>(R.id.tvStartDate).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // Only the five views registered in setListener route here, so v is never null in practice
        // and other ids fall through doing nothing.
        when (v!!.id) {

            R.id.btn_apply_filter -> {

                // Name, email and phone come from the live EditText contents, so typed edits count
                // even though the name/email/phone fields are not updated. The dates come from the
                // fields the pickers set.
                val intent = Intent()
                intent.putExtra("name", findViewById<EditText>(R.id.etUserName).text.toString())
                intent.putExtra("email", findViewById<EditText>(R.id.etEmail).text.toString())
                intent.putExtra("phone", findViewById<EditText>(R.id.etPhone_number).text.toString())
                intent.putExtra("startDate", startDate)
                intent.putExtra("endDate", endDate)
                setResult(RESULT_OK, intent)
                finish()
            }


            // Clears both the views and the fields but keeps the screen open; a later Apply
            // returns five empty strings.
            R.id.btn_clear -> {
                findViewById<TextView>(R.id.tvStartDate).text = ""
                findViewById<TextView>(R.id.tvEndDate).text = ""
                findViewById<EditText>(R.id.etUserName).setText("")
                findViewById<EditText>(R.id.etEmail).setText("")
                findViewById<EditText>(R.id.etPhone_number).setText("")
                name = ""
                email = ""
                phone = ""
                startDate = ""
                endDate = ""
            }
            R.id.tvStartDate -> {
                datePickerStartDate()
            }

            R.id.tvEndDate -> {
                datePickerEndDate()
            }

            // No setResult is called on this path, so the caller gets RESULT_CANCELED and no
            // extras.
            R.id.ivClose -> {
                onBackPressed()
            }
        }
    }

    private fun datePickerStartDate() {
        // Starts at the current date and time, so the dialog always opens on today rather than on
        // a date picked earlier.
        val myCalendar = Calendar.getInstance()

        val dateSetListener =
            DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
                myCalendar.set(Calendar.YEAR, year)
                myCalendar.set(Calendar.MONTH, monthOfYear)
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                // Repeats the three single-field sets above. monthOfYear is zero-based, so March
                // arrives as 2. Hour, minute and second stay at the moment the picker was opened.
                myCalendar.set(year, monthOfYear, dayOfMonth)
                // Stored but only the formatted startDate string below is returned on Apply.
                startDateNew = myCalendar.time
                // The chosen date is turned into Date.toString() text, which is English whatever
                // the locale, parsed back, then formatted with DateUtils.targetVisitorDateFormat.
                // The same string goes to the field and the label, so Apply returns what is shown.
                val formatter =
                    SimpleDateFormat("EEE MMM dd HH:mm:ss zzzz yyyy", Locale.ENGLISH)

                val date = formatter.parse(myCalendar.time.toString())

                startDate = DateUtils.targetVisitorDateFormat.format(date)
                findViewById<TextView>(R.id.tvStartDate).text = DateUtils.targetVisitorDateFormat.format(date)

            }

        DatePickerDialog(
            currActivity, dateSetListener, myCalendar
                .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
            myCalendar.get(Calendar.DAY_OF_MONTH)
        ).show()
    }


    private fun datePickerEndDate() {

        // Same flow as the start picker, but the result goes to endDate, endDateNew and the end
        // label.
        val myCalendar = Calendar.getInstance()

        val dateSetListener =
            DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
                myCalendar.set(Calendar.YEAR, year)
                myCalendar.set(Calendar.MONTH, monthOfYear)
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                myCalendar.set(year, monthOfYear, dayOfMonth)
                endDateNew = myCalendar.time
                val formatter =
                    SimpleDateFormat("EEE MMM dd HH:mm:ss zzzz yyyy", Locale.ENGLISH)

                val date = formatter.parse(myCalendar.time.toString())

                endDate = DateUtils.targetVisitorDateFormat.format(date)
                findViewById<TextView>(R.id.tvEndDate).text = DateUtils.targetVisitorDateFormat.format(date)
            }

        DatePickerDialog(
            currActivity, dateSetListener, myCalendar
                .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
            myCalendar.get(Calendar.DAY_OF_MONTH)
        ).show()
    }

}
