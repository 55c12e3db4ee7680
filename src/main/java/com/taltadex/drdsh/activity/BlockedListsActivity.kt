/*
 * Shows the blocked users fetched from the server, plus a form that blocks a new IP address with a
 * comment. onCreate wires the click listeners, gives the adapter the shared arrayBlockedUser list,
 * requests the first page and fills the IP field from the launching intent. The list-loading
 * callback and the block-request callback both change that list in place, notify the adapter and
 * then call checkSize to pick which view is visible. The add icon opens the form, and onClick
 * sends the form only when both fields are non-empty.
 */
package com.taltadex.drdsh.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.taltadex.drdsh.R
import com.taltadex.drdsh.adapter.BlockedUserAdapter
import com.taltadex.drdsh.models.BlockedUser
import com.taltadex.drdsh.netUtils.APIClient
import com.taltadex.drdsh.netUtils.ApiInterface
import com.taltadex.drdsh.netUtils.ApiUtils
import com.taltadex.drdsh.netUtils.RetrofitResponse
import com.taltadex.drdsh.utils.AppSession

import kotlinx.android.synthetic.main.activity_blocked_lists.*

import org.json.JSONObject

class BlockedListsActivity : LocalizeDarkUtility(), View.OnClickListener {
    /**
     * Page number sent with the list request. It stays 0 here, so each list response replaces the
     * rows instead of appending to them.
     */
    private var page = 0
    private val currActivity: Activity = this
    /**
     * The adapter holds this same list object. Rows are added and removed in place so that
     * notifyDataSetChanged shows them, which means the property must not be reassigned.
     */
    private var arrayBlockedUser = ArrayList<BlockedUser>()
    private lateinit var mAdapter: BlockedUserAdapter
    /**
     * IP passed in by the caller. When it is non-empty and the list is empty, checkSize opens the
     * form instead of the empty state. It is cleared after a block request succeeds.
     */
    var ipAddress = ""
    /**
     * Request code that onActivityResult matches before it reads a returned BlockedUser.
     */
    private val REQUEST_CODE_ADD_BLOCKED_USR = 101

    companion object {
        /**
         * Stores the IP under "ipAddress", which getIntentData reads back into the form.
         */
        fun open(currActivity: Activity, ipAddress: String) {
            val intent = Intent(currActivity, BlockedListsActivity::class.java)
            intent.putExtra("ipAddress", ipAddress)
            currActivity.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_blocked_lists)
        tvTitle.text = getString(R.string.block_new_user)
        setListener()
        addRecycler()
        // checkSize reads ipAddress only when the list response is handled, so the view it picks
        // depends on the value ipAddress holds at that moment.
        callBlockedUserListService()
        getIntentData()

    }

    private fun getIntentData() {
        if (intent != null) {
            if (intent.hasExtra("ipAddress")) {
                ipAddress = intent.getStringExtra("ipAddress")!!
            }
            // The field is filled even without the extra, in which case it gets the empty default.
            edtIPAddress.setText(ipAddress)
        }
    }

    /**
     * Chooses between three views. An empty list with no IP shows the empty state and the add
     * button; an empty list with an IP shows the form. A non-empty list shows the list and the add
     * button.
     */
    fun checkSize() {
        if (arrayBlockedUser.size == 0) {
            if (TextUtils.isEmpty(ipAddress)) {
                llBlockedUser.visibility = View.GONE
                noBlockedFound.visibility = View.VISIBLE
                ivAddBlockedUser.visibility = View.VISIBLE
                addBlockUser.visibility = View.GONE
            } else {
                llBlockedUser.visibility = View.GONE
                noBlockedFound.visibility = View.GONE
                addBlockUser.visibility = View.VISIBLE
                ivAddBlockedUser.visibility = View.GONE
            }
        } else {
            llBlockedUser.visibility = View.VISIBLE
            noBlockedFound.visibility = View.GONE
            addBlockUser.visibility = View.GONE
            ivAddBlockedUser.visibility = View.VISIBLE
        }
    }

    private fun setListener() {
        btnBack.setOnClickListener(this)
        btnBlock.setOnClickListener(this)
        ivAddBlockedUser.setOnClickListener(this)

    }


    private fun callBlockedUserListService() {
        // Request parameters are the page number plus the session's device id and type.
        val client: ApiInterface = APIClient.client
        val call =
            client.blockedUserList(
                ApiUtils.offlineMessageListing(page.toString(), AppSession.deviceId, AppSession.deviceType)
            )
        // The response comes back as a raw string. A parse failure, such as a missing "data"
        // array, is caught and printed, and the list and views stay unchanged.
        APIClient.getResponse(call, currActivity, null, true, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                try {
                    if (response != null) {
                        val jsonObject = JSONObject(response)
                        val jsonArray = jsonObject.getJSONArray("data")
                        if (jsonArray != null) {
                            val users: ArrayList<BlockedUser>? =
                                Gson().fromJson(jsonArray.toString(), object : TypeToken<ArrayList<BlockedUser>>() {}.type)
                            if (users != null) {
                                // Page 0 clears the earlier rows so that a reload does not
                                // duplicate them. Any later page would be appended.
                                if (page == 0) {
                                    arrayBlockedUser.clear()
                                }
                                arrayBlockedUser.addAll(users)
                                mAdapter.notifyDataSetChanged()
                                // Called after the rows change so the visibility choice sees the
                                // new size. For example, zero users with no IP shows the empty
                                // state.
                                checkSize()
                            }
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        })
    }

    private fun addRecycler() {
        val manager = LinearLayoutManager(currActivity)
        recycler.layoutManager = manager
        mAdapter = BlockedUserAdapter(currActivity, arrayBlockedUser)
        recycler.adapter = mAdapter
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.btnBack ->
                onBackPressed()
            // Switches to the form directly without calling checkSize. The list view returns only
            // after the next successful list or block response.
            R.id.ivAddBlockedUser -> {
                llBlockedUser.visibility = View.GONE
                noBlockedFound.visibility = View.GONE
                addBlockUser.visibility = View.VISIBLE
                ivAddBlockedUser.visibility = View.GONE
            }
            R.id.btnBlock -> {
                val edtIp = edtIPAddress.text.toString()
                val comment = edtComment.text.toString()
                // The IP is checked first, and the comment is checked only once the IP is
                // non-empty. Each tap hides the error label of every field it finds filled.
                if (edtIp.isNotEmpty()) {
                    tvIpErr.visibility = View.GONE
                    if (comment.isNotEmpty()) {
                        tvCommentErr.visibility = View.GONE
                        banIpService(edtIp)
                    } else {
                        tvCommentErr.visibility = View.VISIBLE
                    }
                } else {
                    tvIpErr.visibility = View.VISIBLE
                }
            }
        }
    }

    private fun banIpService(ip: String) {
        val client: ApiInterface = APIClient.client
        // The request reads the IP and comment from the edit fields at the moment of the call.
        val call =
            client.blockedIp(
                ApiUtils.blockedIpPram(
                    edtIPAddress.text.toString(),
                    edtComment.text.toString(),
                    AppSession.deviceId,
                    AppSession.deviceType
                )
            )
        APIClient.getResponse(call, currActivity, null, true, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                try {
                    if (response != null) {
                        val jsonObject = JSONObject(response)
                        val dataJson = jsonObject.getJSONObject("data")
                        if (dataJson != null) {
                            // Clearing ipAddress means that a later empty list shows the empty
                            // state rather than reopening the form.
                            ipAddress = ""
                            val blockedUser: BlockedUser? =
                                Gson().fromJson(dataJson.toString(), object : TypeToken<BlockedUser>() {}.type)
                            if (blockedUser != null) {
                                // The new block goes to the end of the list. The views update and
                                // the fields clear only when the server's "data" object parses
                                // into a user.
                                arrayBlockedUser.add(blockedUser)
                                mAdapter.notifyDataSetChanged()
                                checkSize()
                                edtIPAddress.setText("")
                                edtComment.setText("")
                            }
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Handles only a successful result for request code 101. The returned user is inserted at
        // the top of the list.
        if (requestCode == REQUEST_CODE_ADD_BLOCKED_USR && resultCode == RESULT_OK) {
            if (data != null) {
                val user = data.getSerializableExtra("blocked_user") as BlockedUser
                arrayBlockedUser.add(0, user)
                mAdapter.notifyDataSetChanged()
            }
        }
    }
}
