/*
 * Shows one visitor's chat messages in a list that is fetched page by page, with 20 messages per
 * page. The visitor comes from the intent that open() builds. The shared page counter drives the
 * list. Swipe-to-refresh resets it to 0, scrolling to the end raises it by one, and the response
 * handler checks it to decide whether to replace or append. Setup order matters: the adapter must
 * exist before getIntentData starts the first fetch.
 */
package com.taltadex.drdsh.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.taltadex.drdsh.R
import com.taltadex.drdsh.adapter.ChatHistoryAdapter
import com.taltadex.drdsh.models.ChatVisitorMessage
import com.taltadex.drdsh.models.VisitorMsgModel
import com.taltadex.drdsh.netUtils.APIClient
import com.taltadex.drdsh.netUtils.ApiUtils
import com.taltadex.drdsh.netUtils.RetrofitResponse
import com.taltadex.drdsh.utils.AppSession
import com.taltadex.drdsh.utils.LoadMoreScrollListener
import org.json.JSONObject

class ChatHistoryActivity : LocalizeActivity(), View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    private fun getIntentData() {
        if (intent != null) {
            // The cast throws if the "visitorModel" extra is missing, so callers should go through
            // open(), which uses the same key.
            visitorModel = intent.getSerializableExtra("visitorModel") as VisitorMsgModel
            // The first fetch starts here with page still 0, so its response replaces the list and
            // stops the refresh spinner.
            visitorChatHistory()

            // A visitor with no name is titled by IP address instead.
            if (visitorModel.name != null) {
                findViewById<TextView>(R.id.tvTitle).text = visitorModel.name
            } else {
                findViewById<TextView>(R.id.tvTitle).text = visitorModel.ipAddress
            }
        }
    }

    /**
     * This placeholder is replaced in getIntentData before any request reads its id.
     */
    private var visitorModel = VisitorMsgModel()
    private var arrayVisitorChatHistory = ArrayList<ChatVisitorMessage>()
    private lateinit var adapter: ChatHistoryAdapter
    /**
     * The page number is zero-based and is sent to the server as a string next to the fixed page
     * size of "20".
     */
    private var page = 0
    private var totalCounts = 0
    private var isProgressBar = true
    private var isLoading = false
    /**
     * This is used as the Context for the layout manager, the adapter and every API call.
     */
    var currActivity: Activity = this


    companion object {
        fun open(currActivity: Activity, visitorModel: VisitorMsgModel) {
            val intent = Intent(currActivity, ChatHistoryActivity::class.java)
            intent.putExtra("visitorModel", visitorModel)
            currActivity.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The layout must be inflated before the findViewById calls below. addRecycler must run
        // before getIntentData so the adapter is ready when the first response arrives.
        setContentView(R.layout.activity_api_chat_history)
        setListener()
        addRecycler()
        getIntentData()
    }

    private fun setListener() {
        findViewById<ImageView>(R.id.ivBtnBack).setOnClickListener(this)
        findViewById<SwipeRefreshLayout>(R.id.refresh).setOnRefreshListener(this)
    }

    /**
     * The non-null assertion throws if the click arrives with no view.
     */
    override fun onClick(p0: View?) {
        val id = p0!!.id
        when (id) {
            R.id.ivBtnBack -> onBackPressed()
            else -> {
            }
        }
    }

    /**
     * Clearing at once hides stale rows while the request runs. Resetting page to 0 sends the
     * response down the branch that stops the spinner and replaces the list.
     */
    override fun onRefresh() {
        arrayVisitorChatHistory.clear()
        adapter.notifyDataSetChanged()
        page = 0
        isProgressBar = false
        visitorChatHistory()
    }

    private fun addRecycler() {
        val layoutManager = LinearLayoutManager(currActivity)
        findViewById<RecyclerView>(R.id.recycler_chat_history).layoutManager = layoutManager
        adapter = ChatHistoryAdapter(currActivity, arrayVisitorChatHistory)
        findViewById<RecyclerView>(R.id.recycler_chat_history).adapter = adapter
        // The listener's own page argument is ignored and the activity's counter is used instead.
        // For example, after page 0 has loaded 20 messages, reaching the end asks for page 1, the
        // next 20.
        findViewById<RecyclerView>(R.id.recycler_chat_history).addOnScrollListener(object : LoadMoreScrollListener(layoutManager) {
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                this@ChatHistoryActivity.page += 1
                isProgressBar = false
                visitorChatHistory()
            }

        })
    }

    private fun visitorChatHistory() {
        // Both the visitor and its id must be non-null, or this throws before any request is sent.
        val call = APIClient.client.visitorMessageChatHistory(ApiUtils.visitorChatHistoryMessage(AppSession.deviceId, AppSession.deviceType,"20", page.toString(),
                visitorModel!!.id!!))
        APIClient.getResponse(call, currActivity, null, true, object : RetrofitResponse {

            override fun onResponse(response: String?) {
                if (response != null) {
                    try {
                        val jsonObject = JSONObject(response)
                        // A missing or non-array "data" throws into the catch below. There the
                        // error is only printed, so the list stays as it was.
                        val userData = jsonObject.getJSONArray("data")
                        if (userData != null) {
                            // Only page-0 responses turn the refresh spinner off, because only
                            // refresh and the first load use page 0.
                            if (page == 0) {
                                findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = false
                            }
                            // The TypeToken keeps the element type, so Gson builds
                            // ChatVisitorMessage objects rather than untyped maps.
                            val arrayList = Gson().fromJson<ArrayList<ChatVisitorMessage>>(userData.toString(),
                                    object : TypeToken<ArrayList<ChatVisitorMessage>>() {

                                    }.type)

                            if (arrayList != null) {
                                // On page 0 the result replaces whatever is listed, so a first
                                // page never gets appended twice.
                                if (page == 0) {
                                    arrayVisitorChatHistory.clear()
                                }
                                // Later pages append. For example, page 1's 20 messages follow
                                // page 0's 20, giving 40 rows.
                                arrayVisitorChatHistory.addAll(arrayList)
                                adapter.notifyDataSetChanged()

                            }

                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }
}
