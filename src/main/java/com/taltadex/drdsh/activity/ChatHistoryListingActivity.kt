/*
 * Lists the conversations of one user, passed in as a DrdshUser, and fetches them 20 at a time.
 * The shared page counter is reset by swipe-to-refresh, raised by scrolling to the end, and read
 * by the response handler to decide between replacing and appending. After each parsed page,
 * checkSize shows or hides the "no visitor" placeholder. The info button opens the same user's
 * details in VisitorInformationApiActivity.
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
import com.google.gson.reflect.TypeToken
import com.taltadex.drdsh.R
import com.taltadex.drdsh.adapter.VisitorMessageAdapter
import com.taltadex.drdsh.model.DrdshUser
import com.taltadex.drdsh.models.VisitorMsgModel
import com.taltadex.drdsh.netUtils.APIClient
import com.taltadex.drdsh.netUtils.ApiUtils
import com.taltadex.drdsh.netUtils.RetrofitResponse
import com.taltadex.drdsh.utils.AppSession
import com.taltadex.drdsh.utils.LoadMoreScrollListener
import org.json.JSONObject

class ChatHistoryListingActivity : LocalizeActivity(), View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    private fun getIntentData() {
        if (intent != null) {
            // The cast throws if the "model" extra is missing. open() stores the user under that
            // same key.
            visitorModel = intent.getSerializableExtra("model") as DrdshUser
            // The first fetch starts here with page 0. The title is set right after, with the IP
            // address used when there is no name.
            visitorChatListing(visitorModel.id)

            if (visitorModel.name != null) {
                findViewById<TextView>(R.id.tvTitle).text = visitorModel.name
            } else {
                findViewById<TextView>(R.id.tvTitle).text = visitorModel.ipAddress
            }
        }
    }

    private var visitorModel = DrdshUser()
    private var arrayVisitorMsgList = ArrayList<VisitorMsgModel>()
    private lateinit var adapter: VisitorMessageAdapter
    /**
     * The page number is zero-based. It is sent as a string with a page size of "20", reset by
     * onRefresh and raised by load-more.
     */
    private var page = 0
    private var totalCounts = 0
    private var isProgressBar = true
    private var isLoading = false
    private var currActivity: Activity = this


    companion object {
        fun open(currActivity: Activity, model: DrdshUser) {
            val intent = Intent(currActivity, ChatHistoryListingActivity::class.java)
            intent.putExtra("model", model)
            currActivity.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // getIntentData starts the first request before setListener and addRecycler run. The
        // adapter it notifies is only created in addRecycler.
        setContentView(R.layout.activity_chat_history)
        findViewById<SwipeRefreshLayout>(R.id.refresh).setOnRefreshListener(this)
        getIntentData()
        setListener()
        addRecycler()
    }


    private fun addRecycler() {
        val layoutManager = LinearLayoutManager(currActivity)
        findViewById<RecyclerView>(R.id.recycler).layoutManager = layoutManager
        adapter = VisitorMessageAdapter(currActivity, arrayVisitorMsgList)
        findViewById<RecyclerView>(R.id.recycler).adapter = adapter
        // The listener's page argument is ignored. Each end-of-list event raises this activity's
        // own counter, so after page 0 the next request is page 1.
        findViewById<RecyclerView>(R.id.recycler).addOnScrollListener(object : LoadMoreScrollListener(layoutManager) {
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                this@ChatHistoryListingActivity.page += 1
                isProgressBar = false
                visitorChatListing(visitorModel.id)
            }

        })
    }

    private fun setListener() {
        findViewById<ImageView>(R.id.ivBtnBack).setOnClickListener(this)
        findViewById<ImageView>(R.id.ivInformation).setOnClickListener(this)
    }

    override fun onClick(p0: View?) {
        val id = p0!!.id
        when (id) {
            R.id.ivBtnBack -> onBackPressed()
            // The information screen receives the same user object this screen was opened with.
            R.id.ivInformation -> VisitorInformationApiActivity.open(currActivity, visitorModel)
            else -> {
            }
        }
    }

    /**
     * The list is emptied and page reset to 0 so the response replaces the list and turns the
     * spinner off.
     */
    override fun onRefresh() {
        arrayVisitorMsgList.clear()
        adapter.notifyDataSetChanged()
        page = 0
        isProgressBar = false
        visitorChatListing(visitorModel.id)
    }

    /**
     * The non-null assertion throws if the user has no id, before any request is sent.
     */
    private fun visitorChatListing(visitorId: String?) {
        val call = APIClient.client.visitorMessageList(ApiUtils.visitorMessageListing(AppSession.deviceId, AppSession.deviceType,"20", page.toString(),
                visitorId!!))
        APIClient.getResponse(call, currActivity, null, true, object : RetrofitResponse {

            override fun onResponse(response: String?) {
                if (response != null) {
                    try {
                        val jsonObject = JSONObject(response)
                        // A missing or non-array "data" throws into the catch below, so the list
                        // and placeholder stay as they were and the spinner stops.
                        val userData = jsonObject.getJSONArray("data")
                        if (userData != null) {
                            if (page == 0) {
                                // Only page-0 responses stop the spinner here. The catch below
                                // also stops it when parsing fails.
                                findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = false
                            }
                            val arrayList = Gson().fromJson<ArrayList<VisitorMsgModel>>(userData.toString(),
                                    object : TypeToken<ArrayList<VisitorMsgModel>>() {

                                    }.type)

                            if (arrayList != null) {
                                // A page-0 result replaces the list, while later pages are
                                // appended after the rows already shown.
                                if (page == 0) {
                                    arrayVisitorMsgList.clear()
                                }
                                arrayVisitorMsgList.addAll(arrayList)
                                adapter.notifyDataSetChanged()
                                // This runs after every parsed page, so the placeholder matches
                                // the list after either a replace or an append.
                                checkSize()
                            }

                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        // Parse failures still end the refresh animation, so the user is not left
                        // with a spinning indicator.
                        findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = false
                    }
                }
            }
        })
    }

    /**
     * For example, a page-0 response with an empty "data" array leaves size 0 and shows the
     * placeholder. Any rows at all hide it.
     */
    private fun checkSize() {
        if (arrayVisitorMsgList.size == 0) {
            findViewById<LinearLayout>(R.id.llNoVisitorFound).visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.llNoVisitorFound).visibility = View.GONE
        }
    }
}
