/*
 * Lists offline visitor messages and lets the agent reply to each one from its own row. Tapping
 * the reply button with non-empty text clears the input and passes the message and text to
 * callSendReplyService. That method sends the reply with the message id and the session's device
 * id and type through APIClient. When the response parses as a JSON object, the message is removed
 * from the list, all rows are rebound, and an OfflineMessageActivity host is asked to checkSize. A
 * null or non-JSON response leaves the message in place, but the typed text is already cleared by
 * then.
 */
package com.taltadex.drdsh.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.taltadex.drdsh.R
import com.taltadex.drdsh.activity.OfflineMessageActivity
import com.taltadex.drdsh.models.OfflineMessage
import com.taltadex.drdsh.netUtils.APIClient
import com.taltadex.drdsh.netUtils.ApiUtils
import com.taltadex.drdsh.netUtils.RetrofitResponse
import com.taltadex.drdsh.utils.AppSession
import com.taltadex.drdsh.utils.AppUtils

import java.util.ArrayList

import kotlinx.android.synthetic.main.row_offline_messages.view.*

import org.json.JSONObject

class OfflineMessageAdapter(
    private var currActivity: Activity,
    private var arrayOfflineMessage: ArrayList<OfflineMessage>
) : RecyclerView.Adapter<OfflineMessageAdapter.MyViewHolder>() {

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        init {


            itemView.btnReply.setOnClickListener {
                // The model is captured at tap time, so a later removal uses this object rather
                // than a position that may have shifted.
                var model = arrayOfflineMessage[adapterPosition]
                var strReplyText = itemView.edtAgentMessage.text.toString()
                // Only an empty string is rejected; text made only of spaces counts as non-empty
                // and is sent.
                if (strReplyText.isNotEmpty()) {
                    itemView.tvCommentErrorMessage.visibility = View.GONE
                    itemView.edtAgentMessage.setText("")
                    callSendReplyService(model, strReplyText)
                } else {
                    // An empty reply shows the pls_reply error in the row and sends nothing.
                    itemView.tvCommentErrorMessage.text = currActivity.getString(R.string.pls_reply)
                    itemView.tvCommentErrorMessage.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * The reply is sent with the message id plus the device id and type stored in AppSession.
     */
    private fun callSendReplyService(model: OfflineMessage, message: String) {
        APIClient.client.offlineMessageReply(
            ApiUtils.offlineMessageReply(message, model.id, AppSession.deviceId, AppSession.deviceType)
        )
            .apply {
                APIClient.getResponse(this, currActivity, null, true, object :
                    RetrofitResponse {
                    override fun onResponse(strCallback: String?) {
                        if (strCallback != null) {
                            try {
                                // The parsed object is not read; it only checks that the response
                                // is JSON, and a parse failure throws into the catch below, which
                                // skips the removal.
                                JSONObject(strCallback)
                                // remove deletes the first element equal to model, and
                                // notifyDataSetChanged must follow it so the RecyclerView does not
                                // bind against the old size.
                                arrayOfflineMessage.remove(model)
                                notifyDataSetChanged()
                                if (currActivity is OfflineMessageActivity) {
                                    (currActivity as OfflineMessageActivity).checkSize()
                                }
                            } catch (e: Exception) {
                                // A failed parse is only logged, so the message stays in the list
                                // and the agent gets no notice in this code.
                                e.printStackTrace()
                            }
                        }
                    }
                })
            }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        var view =
            LayoutInflater.from(parent.context).inflate(R.layout.row_offline_messages, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        var model = arrayOfflineMessage.get(position)
        // If any of these fields is null, Kotlin's string concatenation writes the word null in
        // its place.
        holder.itemView.tvUserDetail.text =
            model.name + " | " + model.mobile + " | " + model.email
        // createdAt is read in the server's UTC chat format and reformatted for display with the
        // offline date pattern.
        holder.itemView.tvMessageTime.text = AppUtils.convertDateFormat(
            model.createdAt,
            AppUtils.serverChatUTCDateTimeFormat,
            AppUtils.displayDateFormatOffline
        )
        // IP address and country are joined by a bare "|", with no spaces unlike the user line
        // above.
        holder.itemView.tvLocation.text = model.ipAddress + "|" + model.country
        holder.itemView.tvSubject.text = model.visitorSubject
        holder.itemView.tvUserMessage.text = model.message
        // A reply typed for another message does not stay in a reused row
        holder.itemView.edtAgentMessage.setText("")
    }

    override fun getItemCount(): Int {
        return arrayOfflineMessage.size
    }


}
