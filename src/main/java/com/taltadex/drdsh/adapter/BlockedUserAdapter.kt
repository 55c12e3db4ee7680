/*
 * Shows blocked IP addresses with their comments and lets the user lift each block from its row.
 * The unblock button sends the entry's id, with the session's device id and device type, through
 * APIClient. When a response that parses as JSON comes back, the entry is taken out of the list
 * this adapter was given, so the caller's list shrinks too. Then every row is redrawn, and a
 * BlockedListsActivity host is asked to check the size.
 */
package com.taltadex.drdsh.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.taltadex.drdsh.R
import com.taltadex.drdsh.activity.BlockedListsActivity
import com.taltadex.drdsh.models.BlockedUser
import com.taltadex.drdsh.netUtils.APIClient
import com.taltadex.drdsh.netUtils.ApiInterface
import com.taltadex.drdsh.netUtils.ApiUtils
import com.taltadex.drdsh.netUtils.RetrofitResponse
import com.taltadex.drdsh.utils.AppSession
import org.json.JSONObject
import retrofit2.Call

class BlockedUserAdapter(
    private var currActivity: Activity,
    private var arrayBlockedUser: ArrayList<BlockedUser>

) :
    RecyclerView.Adapter<BlockedUserAdapter.MyViewHolder>() {

    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        init {
            itemView.findViewById<TextView>(R.id.btnUnblock).setOnClickListener {
                // The position is read at click time, not captured at bind, so a row still maps to
                // its entry after earlier rows were removed.
                val blockedUser = arrayBlockedUser[adapterPosition]
                unBanIpService(blockedUser)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.row_blocked_users, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val blockedUser = arrayBlockedUser[position]
        holder.itemView.findViewById<TextView>(R.id.tvBlockedIPAddress).text =
            blockedUser.ipAddress
        holder.itemView.findViewById<TextView>(R.id.tv_comment).text =
            blockedUser.comment
    }

    override fun getItemCount(): Int {
        return arrayBlockedUser.size
    }

    private fun unBanIpService(blockedUser: BlockedUser) {
        val client: ApiInterface = APIClient.client
        val call: Call<String> = client.unBlockedIp(
            ApiUtils.unBlockedIpPram(
               blockedUser.id,
                AppSession.deviceId,
                AppSession.deviceType
            )
        )
        APIClient.getResponse(call, currActivity, null, true, object : RetrofitResponse {
            override fun onResponse(strResponse: String?) {
                if (strResponse != null) {
                    try {
                        // Only a response that parses as JSON removes the row
                        JSONObject(strResponse)
                        // Removal is by the entry itself, not by index, so the right row goes even
                        // if positions shifted while the request was pending.
                        arrayBlockedUser.remove(blockedUser)
                        notifyDataSetChanged()
                        // Any other host activity gets no size check; only the list is updated.
                        if (currActivity is BlockedListsActivity) {
                            (currActivity as BlockedListsActivity).checkSize()
                        }

                    } catch (e: Exception) {
                        // A response that is not JSON leaves the entry and the list as they were.
                        e.printStackTrace()
                    }
                }
            }
        })
    }

}
