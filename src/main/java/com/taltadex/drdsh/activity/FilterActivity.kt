/*
 * Shows a two-pane filter screen: categories from the FilterCategory string array, and a list of
 * values for the chosen category. Values come either from four fixed duration ranges or from the
 * connected visitors passed in through the intent. open() starts the screen for a result. onCreate
 * reads the visitor list and fills both lists, and getFilterName swaps the value list when given a
 * category key. onFilterClick keeps arrSelectedFilter in step with each value's isSelected flag.
 * The apply button returns that list to the caller, and clear empties it.
 */
package com.taltadex.drdsh.activity

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.taltadex.drdsh.R
import com.taltadex.drdsh.adapter.FilterAdapter
import com.taltadex.drdsh.adapter.FilterTypeAdapter
import com.taltadex.drdsh.model.DrdshUser
import com.taltadex.drdsh.models.Filter
import com.taltadex.drdsh.utils.AppSession
import com.taltadex.drdsh.utils.AppUtils
import kotlinx.android.synthetic.main.activity_filter.*

class FilterActivity : LocalizeDarkUtility(), View.OnClickListener {
    // Holds this activity, used as the Context for adapters, layout managers and the progress
    // dialog.
    private var currActivity: Activity = this
    private lateinit var dialog: Dialog
    private lateinit var filterCategory: Array<String>
    private lateinit var mFilterAdapter: FilterAdapter
    private lateinit var mFilterTypeAdapter: FilterTypeAdapter
    // Values shown in rcvFilterType; cleared and refilled in place for each category, so it holds
    // only one category's values at a time.
    private var filterTypeString: ArrayList<Filter> = arrayListOf()
    // Selections across all categories; it survives category switches and is the list sent back on
    // apply.
    private var arrSelectedFilter: ArrayList<Filter> = arrayListOf()
    private var arrConnectedVisitorList: ArrayList<DrdshUser> = arrayListOf()

    companion object {
        // Request code the caller matches in onActivityResult to read the arrSelectedFilter extra.
        val FILTER_REQUEST_CODE = 1234
        fun open(currActivity: Activity, arrConnectedVisitorList: ArrayList<DrdshUser>) {
            val intent = Intent(currActivity, FilterActivity::class.java)
            // The list travels as a Serializable extra; getIntentData reads it back under the same
            // key.
            intent.putExtra("arrConnectedVisitorList", arrConnectedVisitorList)
            currActivity.startActivityForResult(intent, FILTER_REQUEST_CODE)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_filter)
        tvTitle.text = getString(R.string.filter)
        setListener()
        try {
            // The progress dialog is shown before the lists are built and hidden in
            // initFilterRecycler, so that call must come after this one.
            dialog = AppUtils.showProgress(currActivity)
        } catch (e: Exception) {
        }
        // Read before any category is built, since the visitor-based categories iterate
        // arrConnectedVisitorList.
        getIntentData()
        filterCategory = resources.getStringArray(R.array.FilterCategory)
        filterTypeString.clear()
        // Each locale branch fills the default value list with four duration ranges whose minutes
        // field is the upper bound: 5, 10, 15 and 20.
        if (AppSession.locale == "ar") {
            var oneToFive = Filter().apply {
                duration = "1 minute to 5 minutes "
                type = "duration"
                minutes = 5
            }
            var fiveToTen = Filter().apply {
                duration = "5 minute to 10 minutes"
                type = "duration"
                minutes = 10
            }
            var tenToFifteen = Filter().apply {
                duration = "10 minute to 15 minutes"
                type = "duration"
                minutes = 15
            }
            var fiftenToTwenty = Filter().apply {
                duration = "15 minute to 20 minutes"
                type = "duration"
                minutes = 20
            }
            filterTypeString.add(oneToFive)
            filterTypeString.add(fiveToTen)
            filterTypeString.add(tenToFifteen)
            filterTypeString.add(fiftenToTwenty)
        } else {
            var oneToFive = Filter().apply {
                duration = "1 minute to 5 minutes "
                type = "duration"
                minutes = 5
            }
            var fiveToTen = Filter().apply {
                duration = "5 minute to 10 minutes"
                type = "duration"
                minutes = 10
            }
            var tenToFifteen = Filter().apply {
                duration = "10 minute to 15 minutes"
                type = "duration"
                minutes = 15
            }
            var fiftenToTwenty = Filter().apply {
                duration = "15 minute to 20 minutes"
                type = "duration"
                minutes = 20
            }
            filterTypeString.add(oneToFive)
            filterTypeString.add(fiveToTen)
            filterTypeString.add(tenToFifteen)
            filterTypeString.add(fiftenToTwenty)
        }
        // Duration values are shown first; none are marked selected here because arrSelectedFilter
        // starts empty.
        initFilterRecycler()
        initFilterTypeRecycler()
    }

    private fun getIntentData() {
        // Relies on the activity being started through open(), which puts this extra.
        arrConnectedVisitorList =
            intent.getSerializableExtra("arrConnectedVisitorList") as ArrayList<DrdshUser>
    }

    // Rebuilds the value list for a category key; a key matching no branch leaves the list
    // unchanged. Each visitor key reads one field from every connected visitor. An entry is marked
    // selected when arrSelectedFilter already holds a filter of that type with the same value.
    fun getFilterName(filterType: String) {
        when (filterType) {
            "duration" -> {
                // This case binds a new adapter and layout manager instead of notifying, so
                // rcvFilterType gets a fresh adapter each time durations are chosen.
                filterTypeString.clear()
                var oneToFive = Filter().apply {
                    duration = "1 minute to 5 minutes "
                    type = "duration"
                    minutes = 5
                }
                var fiveToTen = Filter().apply {
                    duration = "5 minute to 10 minutes"
                    type = "duration"
                    minutes = 10
                }
                var tenToFifteen = Filter().apply {
                    duration = "10 minute to 15 minutes"
                    type = "duration"
                    minutes = 15
                }
                var fiftenToTwenty = Filter().apply {
                    duration = "15 minute to 20 minutes"
                    type = "duration"
                    minutes = 20
                }
                filterTypeString.add(oneToFive)
                filterTypeString.add(fiveToTen)
                filterTypeString.add(tenToFifteen)
                filterTypeString.add(fiftenToTwenty)
                // values already picked show as picked, so a tap takes them off again
                filterTypeString.forEach { f -> f.isSelected = arrSelectedFilter.any { it.duration == f.duration } }
                this.filterTypeString.distinct().toList()
                mFilterTypeAdapter = FilterTypeAdapter(currActivity, filterTypeString)
                val layoutManager = LinearLayoutManager(currActivity)
                rcvFilterType.layoutManager = layoutManager
                rcvFilterType.adapter = mFilterTypeAdapter
            }
            "visitor_subject" -> {
                filterTypeString.clear()
                for (mDrdshUser in arrConnectedVisitorList) {
                    var filter = Filter().apply {
                        visitor_subject = mDrdshUser.visitorSubject
                        type = "visitor_subject"
                        // Matching on type as well as value keeps a subject from being marked
                        // because another stored filter has the same text.
                        isSelected = arrSelectedFilter.any { it.type == type && it.visitor_subject == visitor_subject }
                    }
                    filterTypeString.add(filter)
                }
                // distinctBy yields the first entry for each subject, and retainAll drops entries
                // not contained in that result.
                this.filterTypeString.retainAll(this.filterTypeString.distinctBy { it.visitor_subject })
                // Refreshes the current adapter after the in-place changes to filterTypeString.
                mFilterTypeAdapter.notifyDataSetChanged()
            }
            "country" -> {
                filterTypeString.clear()
                for (mDrdshUser in arrConnectedVisitorList) {
                    var filter = Filter().apply {
                        country = mDrdshUser.country
                        type = "country"
                        // Selected only when a stored country filter has the same country value.
                        isSelected = arrSelectedFilter.any { it.type == type && it.country == country }
                    }
                    filterTypeString.add(filter)
                }
                // Same thinning as for subjects, keyed on country.
                this.filterTypeString.retainAll(this.filterTypeString.distinctBy { it.country })
                mFilterTypeAdapter.notifyDataSetChanged()
            }
            "full_url" -> {
                filterTypeString.clear()
                for (mDrdshUser in arrConnectedVisitorList) {
                    var filter = Filter().apply {
                        full_url = mDrdshUser.fullUrl
                        type = "full_url"
                        // Selected only when a stored full_url filter has the same URL.
                        isSelected = arrSelectedFilter.any { it.type == type && it.full_url == full_url }
                    }
                    filterTypeString.add(filter)
                }
                // Same thinning, keyed on full_url.
                this.filterTypeString.retainAll(this.filterTypeString.distinctBy { it.full_url })
                mFilterTypeAdapter.notifyDataSetChanged()
            }
        }
    }

    private fun initFilterRecycler() {
        // filterCategory must already be loaded; this also hides the dialog shown in onCreate.
        mFilterAdapter = FilterAdapter(currActivity, filterCategory)
        val layoutManager = LinearLayoutManager(currActivity)
        rcvFilter.layoutManager = layoutManager
        rcvFilter.adapter = mFilterAdapter
        AppUtils.hideProgress(dialog)
    }

    private fun initFilterTypeRecycler() {
        // Binds the shared filterTypeString list, which getFilterName later refills in place.
        mFilterTypeAdapter = FilterTypeAdapter(currActivity, filterTypeString)
        val layoutManager = LinearLayoutManager(currActivity)
        rcvFilterType.layoutManager = layoutManager
        rcvFilterType.adapter = mFilterTypeAdapter
    }

    private fun setListener() {
        // All three buttons route to onClick, which dispatches on the view id.
        ivClose.setOnClickListener(this)
        btn_clear.setOnClickListener(this)
        btn_apply_filter.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.ivClose -> {
                // No setResult call on this path, so selections are not returned from here.
                this.onBackPressed()
            }
            R.id.btn_clear -> {
                clearFilter()
            }
            R.id.btn_apply_filter -> {
                var intent = Intent()
                // Sends every selection from all categories, including values picked before
                // switching category.
                intent.putExtra("arrSelectedFilter", arrSelectedFilter)
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        }
    }

    // Expects filter.isSelected to already hold the new state: true appends the filter, false
    // removes the stored filter of the same type and value. The first non-null field in the order
    // duration, country, full_url, visitor_subject picks the branch.
    fun onFilterClick(filter: Filter) {
        when {
            filter.duration != null -> {
                if(filter.isSelected) {
                    arrSelectedFilter.add(filter)
                }else {
                    // single requires exactly one stored duration filter with this text and throws
                    // otherwise; the match is then removed by its index.
                    var filterToRemove = arrSelectedFilter.filter { it.type == "duration" }.single { it.duration == filter.duration }
                    arrSelectedFilter.removeAt(arrSelectedFilter.indexOf(filterToRemove))
                }
            }
            filter.country != null -> {
                if(filter.isSelected) {
                    arrSelectedFilter.add(filter)
                }else {
                    // Same lookup by country: exactly one stored match is required.
                    var filterToRemove = arrSelectedFilter.filter { it.type == "country" }.single { it.country == filter.country }
                    arrSelectedFilter.removeAt(arrSelectedFilter.indexOf(filterToRemove))
                }
            }
            filter.full_url != null -> {
                if(filter.isSelected) {
                    arrSelectedFilter.add(filter)
                }else {
                    // Same lookup by full_url: exactly one stored match is required.
                    var filterToRemove = arrSelectedFilter.filter { it.type == "full_url" }.single { it.full_url == filter.full_url }
                    arrSelectedFilter.removeAt(arrSelectedFilter.indexOf(filterToRemove))
                }
            }
            filter.visitor_subject != null -> {
                if(filter.isSelected) {
                    arrSelectedFilter.add(filter)
                }else {
                    // Same lookup by visitor_subject: exactly one stored match is required.
                    var filterToRemove = arrSelectedFilter.filter { it.type == "visitor_subject" }.single { it.visitor_subject == filter.visitor_subject }
                    arrSelectedFilter.removeAt(arrSelectedFilter.indexOf(filterToRemove))
                }
            }
        }
    }

    // Empties all selections. Only the entries currently listed get their flags reset, but other
    // categories recompute flags from the now-empty arrSelectedFilter when rebuilt.
    private fun clearFilter() {
        arrSelectedFilter.clear()
        // map is used only to set each flag; the list it returns is not kept.
        filterTypeString.map { it.isSelected = false }
        mFilterTypeAdapter.notifyDataSetChanged()
    }
}
