/*
 * Shows the agent's offline messages in a list loaded from the server. onCreate binds the adapter
 * to arrayOffline before the request is made, because the response callback adds to that list and
 * notifies the adapter. Each response is decoded with Gson and added to the shared list. checkSize
 * then switches between the list and a no-data panel.
 */
package com.taltadex.drdsh.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.taltadex.drdsh.R
import com.taltadex.drdsh.adapter.OfflineMessageAdapter
import com.taltadex.drdsh.models.OfflineMessage
import com.taltadex.drdsh.netUtils.APIClient
import com.taltadex.drdsh.netUtils.ApiUtils
import com.taltadex.drdsh.netUtils.RetrofitResponse
import com.taltadex.drdsh.utils.AppSession

import kotlinx.android.synthetic.main.activity_offline_message.*

import org.json.JSONObject

class OfflineMessageActivity : LocalizeDarkUtility(), View.OnClickListener {

    /**
     * Sent as the page number. At 0 the current list is cleared before results are added; nothing
     * in this file changes it.
     */
    var page: Int = 0
    private var currActivity: Activity = this
    private lateinit var adapter: OfflineMessageAdapter
    /**
     * The adapter holds this same list, so changing it and calling notifyDataSetChanged updates
     * the screen.
     */
    private var arrayOffline: ArrayList<OfflineMessage> = ArrayList()


    companion object {
        fun open(currActivity: Activity) {
            val intent = Intent(currActivity, OfflineMessageActivity::class.java)
            currActivity.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_offline_message)
        tvTitle.text = getString(R.string.offline_messages)
        setListener()
        // setListener must run before callOfflineMessage, because the response handler uses the
        // lateinit adapter.
        addRecycler()

        callOfflineMessage()
    }

    private fun callOfflineMessage() {
        val apiService = APIClient.client
        val call =
            apiService.offlineMessage(
                ApiUtils.offlineMessageListing(
                    page.toString(),
                    AppSession.deviceId,
                    AppSession.deviceType
                )
            )
        APIClient.getResponse(call, currActivity, null, true,
            object : RetrofitResponse {
                override fun onResponse(response: String?) {
                    if (response != null) {
                        try {
                            val jObjData = JSONObject(response)
                            // getJSONArray throws if "data" is missing; the catch below only logs
                            // the error, so the list and no-data panel stay as they were.
                            val data = jObjData.getJSONArray("data")
                            if (data != null) {
                                val type = object : TypeToken<ArrayList<OfflineMessage?>?>() {}.type
                                val array = Gson().fromJson<ArrayList<OfflineMessage>>(data.toString(), type)
                                if (array != null) {
                                    // For example, with page at 0, a response with 3 items
                                    // replaces the list with those 3 items instead of adding them
                                    // to earlier results.
                                    if (page == 0) {
                                        arrayOffline.clear()
                                    }
                                    arrayOffline.addAll(array)
                                    adapter.notifyDataSetChanged()
                                    checkSize()
                                }
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            })
    }

    fun checkSize() {
        // When the list is empty, the no-data panel is shown and the customer-list button is
        // hidden; it is not shown again here once items arrive.
        if (arrayOffline.size == 0) {
            llNoDataFound.visibility = View.VISIBLE
            tvNoDataMsg.text = getString(R.string.no_message_found)
            btnSeeCustomer_list.visibility = View.GONE
        } else {
            llNoDataFound.visibility = View.GONE
        }
    }

    /**
     * Registers only the back button click handler.
     */
    private fun addRecycler() {
        btnBack.setOnClickListener(this)
    }

    /**
     * Attaches the layout manager and the adapter that share arrayOffline.
     */
    private fun setListener() {
        val linearLayoutManager = LinearLayoutManager(currActivity)
        recycler.layoutManager = linearLayoutManager
        adapter = OfflineMessageAdapter(currActivity, arrayOffline)
        recycler.adapter = adapter
    }

    override fun onClick(v: View?) {
        // Throws if the view is null.
        when (v!!.id) {
            R.id.btnBack -> {
                onBackPressed()
            }
        }
    }
}
