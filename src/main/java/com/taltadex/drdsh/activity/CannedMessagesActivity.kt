/*
 * Shows a paged list of canned messages and lets the user add new ones, either inline through the
 * title and description fields or through a separate add screen. onCreate wires the click
 * listeners, builds the recycler with a load-more scroll listener, then requests page 0. Each
 * scroll-triggered load advances the page counter and appends the next response. The listing, the
 * inline save and the add-screen result all change arrayCannedMessages in place, then call
 * notifyDataSetChanged and checkSize, so the list container is shown only while messages are held.
 * New entries from either add path are inserted at index 0.
 */
package com.taltadex.drdsh.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.taltadex.drdsh.R
import com.taltadex.drdsh.adapter.CannedMessageActivityAdapter
import com.taltadex.drdsh.models.CannedMessage
import com.taltadex.drdsh.netUtils.APIClient
import com.taltadex.drdsh.netUtils.ApiUtils
import com.taltadex.drdsh.netUtils.RetrofitResponse
import com.taltadex.drdsh.utils.AppSession
import com.taltadex.drdsh.utils.LoadMoreScrollListener
import com.taltadex.drdsh.utils.RegExp

import kotlinx.android.synthetic.main.activity_canned_messages.*

class CannedMessagesActivity : LocalizeDarkUtility(), View.OnClickListener {
    // Context passed to the layout manager, the adapter, the API calls and the navigation helpers.
    private var currActivity: Activity = this
    private lateinit var adapter: CannedMessageActivityAdapter
    // List handed to the adapter; it is only cleared, appended to or inserted into, and never
    // reassigned.
    private var arrayCannedMessages = ArrayList<CannedMessage>()
    // Zero-based page sent with each listing request; a page 0 response replaces the list, and
    // later pages append to it.
    private var page = 0
    // Passed to APIClient.getResponse for listing calls, and true only until the first load-more.
    private var isProgressBar = true
    private var isLoading = false
    private var totalCounts = 0
    // Links the add-screen launch in onClick to its handling in onActivityResult.
    private val REQUEST_CODE_ADD_CANNED_MSG = 101

    companion object {
        fun open(currActivity: Activity) {
            currActivity.startActivity(Intent(currActivity, CannedMessagesActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_canned_messages)
        tvTitle.text = getString(R.string.canned_messages)
        setListener()
        // The lateinit adapter must be set before the first listing response arrives, because that
        // callback calls adapter.notifyDataSetChanged.
        addRecycler()
        cannedMessageListing()
    }

    private fun setListener() {
        btnBack.setOnClickListener(this)
        btnSave.setOnClickListener(this)
        ivAddCannedMsg.setOnClickListener(this)
    }

    private fun addRecycler() {
        val linearLayoutManager =
            LinearLayoutManager(currActivity)
        recycler.layoutManager = linearLayoutManager
        adapter =
            CannedMessageActivityAdapter(
                currActivity,
                arrayCannedMessages
            )
        recycler.adapter = adapter
        recycler.addOnScrollListener(object : LoadMoreScrollListener(
            linearLayoutManager
        ) {
            // Ignores the page number the listener supplies and advances the activity's own
            // counter instead, so after page 0 the first call requests page 1.
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                // Further pages load without the blocking progress dialog
                this@CannedMessagesActivity.page++
                isProgressBar = false
                cannedMessageListing()
            }
        })
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.btnBack -> ({
                onBackPressed()
            }).invoke()
            R.id.btnSave -> ({
                // The save request is sent only when both fields pass validation.
                if (cannedValidation()) addCannedMessageService()
            }).invoke()
            R.id.ivAddCannedMsg ->  AddCannedMessageActivity.open(currActivity, REQUEST_CODE_ADD_CANNED_MSG)


        }
    }

    // Requests the current page and merges the response's data array into the list. Any parse
    // failure, including a missing data key, is caught and only logged, so the list stays
    // unchanged.
    private fun cannedMessageListing() {
        val call =
            APIClient.client.cannedMessage(
                ApiUtils.offlineMessageListing(
                    page.toString() + "",
                    AppSession.deviceId,
                    AppSession.deviceType
                )
            )
        APIClient.getResponse(call, currActivity, null, isProgressBar,
            object : RetrofitResponse {
                override fun onResponse(response: String?) {
                    if(response != null)
                        try {
                        val jsonObject = org.json.JSONObject(response)
                        val data = jsonObject.getJSONArray("data")
                        if (data != null) {
                            val temp = Gson().fromJson<ArrayList<CannedMessage>>(
                                data.toString(),
                                CannedMessageListTypeToken().type
                            )
                            if (temp != null) {
                                // With 10 items from page 0 and 10 from page 1, the list holds 20;
                                // a page 0 response clears the list first.
                                if (this@CannedMessagesActivity.page == 0)
                                    arrayCannedMessages.clear()
                                arrayCannedMessages.addAll(temp)
                                adapter.notifyDataSetChanged()
                                checkSize()
                            }
                        }

                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            })
    }


    // Called after every list change, so the container's visibility follows whether the list is
    // empty.
    private fun checkSize() {
        if (arrayCannedMessages.size == 0)
            llCannedListing.visibility = View.GONE
        else
            llCannedListing.visibility = View.VISIBLE
    }




    // Sends the field text as typed, not the trimmed copies used in validation, and always shows
    // the progress indicator.
    private fun addCannedMessageService() {
        val call =
            APIClient.client.addCannedMessage(
                ApiUtils.addCannedMessage(
                    edtTitle!!.text.toString() + "", edtDescription!!.text.toString() + "", AppSession.deviceId,
                    AppSession.deviceType
                )
            )
        APIClient.getResponse(
            call,
            currActivity,
            null,
            true,
            object : RetrofitResponse {
                override fun onResponse(response: String?) {
                    if(response != null)
                        try {
                    val jsonObject = org.json.JSONObject(response)
                    val data = jsonObject.getJSONObject("data")
                    if (data != null) {
                        val temp = Gson().fromJson<CannedMessage>(
                            data.toString(),
                            CannedMessageTypeToken().type
                        )
                        if (temp != null) {
                            // The created message goes to the top, and the fields are cleared only
                            // after a parsable object comes back, so a failed save keeps the
                            // user's input.
                            arrayCannedMessages.add(0, temp)
                            adapter.notifyDataSetChanged()
                            checkSize()
                            edtTitle!!.setText("")
                            edtDescription!!.setText("")
                        }
                    }

                } catch (e: Exception) {
                    e.printStackTrace()
                }
                }
            })
    }

    // Errors are reset first, and the title is checked before the description, so at most one
    // error shows. For example, when both fields are empty only the title error appears. Returns
    // true only when neither trimmed value is flagged by RegExp.chkEmpty.
    private fun cannedValidation(): Boolean {
        val tittle = edtTitle!!.text.toString().trim()
        val description = edtDescription!!.text.toString().trim()
        tvTittleErr!!.visibility = View.GONE
        tvDescErr!!.visibility = View.GONE
        var isValid = false
        if (RegExp.chkEmpty(tittle)) {
            tvTittleErr!!.visibility = View.VISIBLE
            tvTittleErr!!.text = getString(R.string.cant_be_empty)
        } else if (RegExp.chkEmpty(description)) {
            tvDescErr!!.visibility = View.VISIBLE
            tvDescErr!!.text = getString(R.string.cant_be_empty)
        } else {
            tvTittleErr!!.visibility = View.GONE
            tvDescErr!!.visibility = View.GONE
            isValid = true
        }
        return isValid
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Only an OK result with data is handled. The canned_message extra must hold a
            // CannedMessage, because the cast to a non-null type throws otherwise.
            REQUEST_CODE_ADD_CANNED_MSG -> if (resultCode == Activity.RESULT_OK && data != null) {
                val cannedMsg = data.getSerializableExtra("canned_message") as CannedMessage
                // Inserted at index 0, as inline saves are, so the newest additions appear first.
                arrayCannedMessages.add(0, cannedMsg)
                adapter.notifyDataSetChanged()
                checkSize()
            }
        }
    }


}
