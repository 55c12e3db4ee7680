/*
 * Shows a paged list of visitor chat history fetched from the server and narrowed by a name,
 * email, phone and date-range filter. onCreate wires the views and requests page 0. Scrolling near
 * the end increments page and requests the next page, while pull-to-refresh and a returned filter
 * reset page to 0 and clear the list. Each response's "data" array is parsed by Gson into
 * DrdshUser objects and added to arrayVisitorList, the same list instance the adapter was built
 * with. The filter values stay in fields, so every later page request and the filter screen reuse
 * them.
 */
package com.taltadex.drdsh.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.gson.Gson
import com.taltadex.drdsh.R
import com.taltadex.drdsh.adapter.VisitorHomeListingAdapter
import com.taltadex.drdsh.model.DrdshUser
import com.taltadex.drdsh.netUtils.APIClient
import com.taltadex.drdsh.netUtils.ApiUtils
import com.taltadex.drdsh.netUtils.RetrofitResponse
import com.taltadex.drdsh.utils.AppSession
import com.taltadex.drdsh.utils.LoadMoreScrollListener

import org.json.JSONObject

class VisitorHomeListActivity : LocalizeActivity(), View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    companion object {
        fun open(currActivity: Activity) {
            currActivity.startActivity(Intent(currActivity, VisitorHomeListActivity::class.java))
        }
    }

    /**
     * Assigned in addRecycler, which onCreate runs before the first request, so onRefresh and
     * onActivityResult can use it.
     */
    private lateinit var adapter: VisitorHomeListingAdapter
    private var isLoading = false
    /**
     * Zero-based page index sent as a string; page 0 marks a fresh load, so its response clears
     * the list and stops the refresh spinner.
     */
    private var page = 0
    private var totalCounts = 0
    private val currActivity: Activity = this@VisitorHomeListActivity
    private var isProgressBar = true

    /**
     * The adapter is built from this instance, so the list is cleared and refilled in place rather
     * than reassigned.
     */
    private var arrayVisitorList: ArrayList<DrdshUser> = ArrayList()

    /**
     * Filter values start empty and are sent unchanged with every page request until a filter
     * result replaces them.
     */
    private var name: String = ""
    private var email: String = ""
    private var phone: String = ""
    private var startDate: String = ""
    private var endDate: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_visitor_message_list)
        findViewById<TextView>(R.id.tvTitle).text = currActivity.getString(R.string.chat_history)
        findViewById<SwipeRefreshLayout>(R.id.refresh).setOnRefreshListener(this)
        setListener()
        addRecycler()
        visitorListing()
    }

    private fun addRecycler() {
        val layoutManager = LinearLayoutManager(currActivity)
        findViewById<RecyclerView>(R.id.recycler).layoutManager = layoutManager
        adapter = VisitorHomeListingAdapter(currActivity, arrayVisitorList)
        findViewById<RecyclerView>(R.id.recycler).adapter = adapter
        findViewById<RecyclerView>(R.id.recycler).addOnScrollListener(object : LoadMoreScrollListener(layoutManager) {
            // Advances the activity's own page counter and ignores the listener's page argument;
            // after two load-more calls, page is 2 and the request carries "2".
            public override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                this@VisitorHomeListActivity.page++
                isProgressBar = false
                visitorListing()
            }
        })
    }

    private fun setListener() {
        findViewById<ImageView>(R.id.ivBtnBack).setOnClickListener(this)
        findViewById<ImageView>(R.id.ivVisitorFilter).setOnClickListener(this)
    }

    override fun onClick(view: View?) {
        when (view!!.id) {
            R.id.ivBtnBack -> onBackPressed()
            R.id.ivVisitorFilter -> {
                // Passes the current filter so the filter screen starts from it; a new filter is
                // applied only through onActivityResult with FILTER_REQUEST_HOME.
                FilterVisitorListActivity.open(currActivity, name, email, phone, startDate, endDate)
            }
        }
    }

    override fun onRefresh() {
        // Clears at once so stale rows vanish before the page 0 response arrives, which clears
        // again.
        arrayVisitorList.clear()
        adapter.notifyDataSetChanged()
        page = 0
        isProgressBar = false
        visitorListing()
    }

    /**
     * Requests one page of up to "20" rows for this device, with the current page and filter; a
     * null response string changes nothing.
     */
    private fun visitorListing() {
        val client = APIClient.client
        val listing = client.visitorMessage(
            ApiUtils.visitorListing(
                AppSession.deviceId,
                AppSession.deviceType,
                "20",
                page.toString(),name, email, phone, startDate, endDate
            )
        )
        APIClient.getResponse(listing, currActivity, null, true, object : RetrofitResponse {
            public override fun onResponse(response: String?) {
                if (response != null) {
                    try {
                        val jsonObject = JSONObject(response)
                        val jsonArray = jsonObject.getJSONArray("data")
                        if (jsonArray != null) {
                            // Only page 0 stops the spinner, because a refresh always resets page
                            // to 0.
                            if(page == 0) findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = false
                            // VisitorMessageListTypeToken supplies the full ArrayList<DrdshUser>
                            // type so each element becomes a DrdshUser.
                            val arrayType =
                                Gson().fromJson<ArrayList<DrdshUser>>(
                                    jsonArray.toString(),
                                    VisitorMessageListTypeToken().type
                                )
                            if (arrayType != null) {
                                // Page 0 replaces the rows; any later page is appended after the
                                // rows already loaded.
                                if (page == 0) arrayVisitorList.clear()
                                arrayVisitorList.addAll(arrayType)
                                adapter.notifyDataSetChanged()
                                checkSize()
                            }
                        }
                    } catch (e: Exception) {
                        // If "data" is missing, getJSONArray throws, the list is left unchanged
                        // and the spinner stops.
                        e.printStackTrace()
                        findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = false
                    }
                }
            }
        })
    }

    /**
     * The empty-state panel is shown only when no rows are loaded, and runs only after a
     * successful parse.
     */
    private fun checkSize() {
        if (arrayVisitorList!!.size == 0){
            findViewById<LinearLayout>(R.id.llNoVisitorFound).visibility = View.VISIBLE
        }else{
            findViewById<LinearLayout>(R.id.llNoVisitorFound).visibility = View.GONE
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == FilterVisitorListActivity.FILTER_REQUEST_HOME) {
            if (resultCode == RESULT_OK) {
                // The "name" extra is the marker for a filter result; the other four keys are read
                // with !!, which throws if any is absent.
                if (data != null && data.hasExtra("name")) {
                    name = data.getStringExtra("name")!!
                    email = data.getStringExtra("email")!!
                    phone = data.getStringExtra("phone")!!
                    startDate = data.getStringExtra("startDate")!!
                    endDate = data.getStringExtra("endDate")!!
                    // A new filter restarts from the first page with an empty list.
                    page = 0
                    arrayVisitorList.clear()
                    adapter.notifyDataSetChanged()
                    visitorListing()
                }
            }
        }
    }
}
