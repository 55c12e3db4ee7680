/*
 * Turns a list of ChatVisitorMessage objects into rows of a two-sided chat RecyclerView. Every row
 * inflates the same layout, which holds both an agent bubble and a user bubble. The bind step
 * hides both bubbles, then shows at most one of them based on sendBy. On the chosen side, the
 * content type is picked by a fixed chain of checks: base-URL placeholder, HTML, attachment, GIF,
 * system text and plain text, with attachment and GIF in a different order on each side. Image
 * taps read arrayChat at the holder's current position to open a full-size popup. Every bound
 * holder is marked non-recyclable.
 */
package com.taltadex.drdsh.adapter

import android.app.Activity
import android.os.Build
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.github.siyamed.shapeimageview.RoundedImageView
import com.taltadex.drdsh.PhotoFullPopupWindow.PhotoFullPopupWindow
import com.taltadex.drdsh.R
import com.taltadex.drdsh.activity.ChatActivity
import com.taltadex.drdsh.models.ChatVisitorMessage
import com.taltadex.drdsh.netUtils.WebConstant
import com.taltadex.drdsh.utils.AppUtils
import com.taltadex.drdsh.utils.Constant

/**
 * Keeps the caller's activity and list by reference; currActivity is used for Glide loads, for the
 * popup and for the optional ChatActivity hook, while arrayChat is read at bind time and again at
 * click time.
 */
class ChatHistoryAdapter(
    var currActivity: Activity,
    var arrayChat: ArrayList<ChatVisitorMessage>
) : RecyclerView.Adapter<ChatHistoryAdapter.MyViewHolder>() {

    /**
     * There is only one view type, so every row gets the same row_chat layout with both bubbles
     * and the bind step decides visibility.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view: View = LayoutInflater.from(parent.context).inflate(
            R.layout.row_chat,
            parent, false
        )
        return MyViewHolder(view)
    }

    /**
     * Declared inner so the holder can read currActivity and arrayChat from the adapter.
     */
    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        init {
            // When the host is a ChatActivity, each newly created row view is passed to
            // getItemViewOfAdapter once, at creation rather than on every bind.
            if (currActivity is ChatActivity) {
                (currActivity as ChatActivity).getItemViewOfAdapter(itemView)

            }
            // The listener is attached once per holder and looks up the message when tapped
            // through adapterPosition, so it needs no bound data. The popup URL is
            // Constant.CHARURL followed by that message's attachmentFile.
            itemView.findViewById<RoundedImageView>(R.id.ivMsgAgent)
                .setOnClickListener {
                    val chatContent: ChatVisitorMessage = arrayChat[adapterPosition]
                    PhotoFullPopupWindow(
                        itemView,
                        Constant.CHARURL + chatContent.attachmentFile, currActivity
                    )
                }
            itemView.findViewById<RoundedImageView>(R.id.ivMsgUser)
                .setOnClickListener {
                    val chatContent: ChatVisitorMessage = arrayChat[adapterPosition]
                    PhotoFullPopupWindow(
                        itemView,
                        Constant.CHARURL + chatContent.attachmentFile, currActivity
                    )
                }
        }
    }

    /**
     * Resolves the message for this position, hides both bubbles, then fills in only the side
     * named by sendBy, giving each view on that side an explicit visibility before setting
     * content.
     */
    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val chatContent: ChatVisitorMessage = arrayChat[position]
        val llAgentChatMessage =
            holder.itemView.findViewById<LinearLayout>(R.id.llAgentChatMessage)
        val llUserChatMessage =
            holder.itemView.findViewById<LinearLayout>(R.id.llUserChatMessage)

        // Both bubbles start hidden, so a row shows only the side that a branch below turns back
        // on.
        llAgentChatMessage.visibility = View.GONE
        llUserChatMessage.visibility = View.GONE

        // sendBy is compared as a string: "1" fills the agent side, "2" fills the user side, and
        // any other value, including null, reaches the else branch.
        when (chatContent.sendBy) {
            "1" -> {
                // Resets the agent views to a known state (text shown, system line and image
                // hidden) before a content branch changes them.
                holder.itemView.findViewById<TextView>(R.id.tvAgentMessage)
                    .visibility = View.VISIBLE
                holder.itemView.findViewById<TextView>(R.id.tvAgentSysMsg)
                    .visibility = View.GONE
                holder.itemView.findViewById<RoundedImageView>(R.id.ivMsgAgent).visibility =
                    View.GONE

                llAgentChatMessage.visibility = View.VISIBLE
                // This label parses createdAt with serverChatUTCDateTimeFormat and shows it in
                // targetTimeFormat, while tvAgentTime below parses the same field with
                // mongoDateTimeFormat.
                holder.itemView.findViewById<TextView>(R.id.tvOutgoingMsgTime).text =
                    AppUtils.convertDateFormat(
                        chatContent.createdAt,
                        AppUtils.serverChatUTCDateTimeFormat,
                        AppUtils.targetTimeFormat
                    )
                // message must be non-null here, because !! throws NullPointerException otherwise.
                // Every {{BASE_URL}} occurrence is replaced with WebConstant.BASE_URL and the
                // result is parsed as HTML, so for example an img tag whose src begins with
                // {{BASE_URL}} ends up pointing at the real server.
                if (chatContent.message!!.contains("{{BASE_URL}}")) {
                    val imageUrl = chatContent.message!!.replace(
                        "{{BASE_URL}}",
                        WebConstant.BASE_URL.toString()
                    )
                    holder.itemView.findViewById<TextView>(R.id.tvAgentMessage)
                        .text= Html.fromHtml(imageUrl)
                    holder.itemView.findViewById<TextView>(R.id.tvAgentMessage)
                        .visibility = View.VISIBLE
                } else if (chatContent.isHTML) {
                    // On API 24 and above the two-argument fromHtml with FROM_HTML_MODE_COMPACT is
                    // used; older devices fall back to the single-argument form.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        holder.itemView.findViewById<TextView>(R.id.tvAgentMessage)
                            .text =
                            Html.fromHtml(chatContent.message, Html.FROM_HTML_MODE_COMPACT)
                    } else {
                        holder.itemView.findViewById<TextView>(R.id.tvAgentMessage)
                            .text = Html.fromHtml(chatContent.message)
                    }
                } else if (!chatContent.isAttachment.equals("0")) {

                    // Any isAttachment value other than "0" takes this branch. The image URL is
                    // Constant.CHARURL plus attachmentFile, which is the same URL the tap listener
                    // opens.
                    Glide.with(currActivity)
                        .load(
                            Constant.CHARURL + chatContent.attachmentFile
                        )
                        .into(holder.itemView.findViewById<RoundedImageView>(R.id.ivMsgAgent))
                    holder.itemView.findViewById<RoundedImageView>(R.id.ivMsgAgent).visibility =
                        View.VISIBLE

                } else if (chatContent.isGif == 1) {
                    // isGif is an Int flag, and only the value 1 counts. This check runs only
                    // after the attachment check has failed on this side.
                    holder.itemView.findViewById<RoundedImageView>(R.id.ivMsgAgent).visibility =
                        View.VISIBLE
                    Glide.with(currActivity).asGif().load(chatContent.gifUrl)
                        .into(holder.itemView.findViewById<RoundedImageView>(R.id.ivMsgAgent))
                } else {
                    // For a system message on the agent side, every path ends with tvAgentSysMsg
                    // and the whole agent bubble hidden. The text is still written into
                    // tvAgentSysMsg, but the row shows no agent bubble.
                    if (chatContent.isSystem) {
                        if (chatContent.message.equals("Welcome , how can I help you today?")) {
                            holder.itemView.findViewById<TextView>(R.id.tvAgentSysMsg)
                                .visibility = View.GONE
                            llAgentChatMessage.visibility = View.GONE
                        } else if (chatContent.message.equals("Welcome null, how can I help you today?")) {
                            holder.itemView.findViewById<TextView>(R.id.tvAgentSysMsg)
                                .visibility = View.GONE
                            llAgentChatMessage.visibility = View.GONE

                        } else {
                            holder.itemView.findViewById<TextView>(R.id.tvAgentSysMsg)
                                .text = chatContent.message
                            holder.itemView.findViewById<TextView>(R.id.tvAgentSysMsg)
                                .visibility = View.GONE
                            llAgentChatMessage.visibility = View.GONE

                        }

                        holder.itemView.findViewById<TextView>(R.id.tvAgentSysMsg)
                            .text = chatContent.message
                        holder.itemView.findViewById<TextView>(R.id.tvAgentSysMsg)
                            .visibility = View.GONE
                        llAgentChatMessage.visibility = View.GONE
                    } else {
                        // Plain agent text: either of the two exact welcome strings hides the
                        // bubble, and any other text is shown in tvAgentMessage.
                        holder.itemView.findViewById<TextView>(R.id.tvAgentMessage)
                            .visibility = View.VISIBLE
                        if (chatContent.message
                                .equals("Welcome null, how can I help you today?")
                        ) {
                            holder.itemView.findViewById<TextView>(R.id.tvAgentMessage)
                                .visibility = View.GONE
                            llAgentChatMessage.visibility = View.GONE
                        } else if (chatContent.message
                                .equals("Welcome , how can I help you today?")
                        ) {
                            holder.itemView.findViewById<TextView>(R.id.tvAgentSysMsg)
                                .visibility = View.GONE
                            llAgentChatMessage.visibility = View.GONE
                        } else {
                            holder.itemView.findViewById<TextView>(R.id.tvAgentMessage)
                                .text = chatContent.message

                        }

                    }

                }
                // Parses createdAt with mongoDateTimeFormat and shows it in displayTimeFormat.
                holder.itemView.findViewById<TextView>(R.id.tvAgentTime).text =
                    AppUtils.convertDateFormat(
                        chatContent.createdAt,
                        AppUtils.mongoDateTimeFormat, AppUtils.displayTimeFormat
                    )
                // Re-hides the user bubble, so only the agent side can be visible on this row.
                llUserChatMessage.visibility = View.GONE
                // A non-recyclable holder is not passed to another position, so the visibility
                // states and Glide images set here stay with this row.
                holder.setIsRecyclable(false)
            }
            "2" -> {
                // Resets the user views (text shown, image and status line hidden, bubble visible)
                // before a content branch runs.
                holder.itemView.findViewById<AppCompatTextView>(R.id.tvUserMessage)
                    .visibility = View.VISIBLE
                holder.itemView.findViewById<RoundedImageView>(R.id.ivMsgUser).visibility =
                    View.GONE
                llUserChatMessage.visibility = View.VISIBLE
                holder.itemView.findViewById<TextView>(R.id.tvUserStatusMessage).visibility =
                    View.GONE
                // Parses createdAt with serverChatUTCDateTimeFormat and shows it in
                // targetTimeFormat.
                holder.itemView.findViewById<TextView>(R.id.tvIncomingMsgTime).text =
                    AppUtils.convertDateFormat(
                        chatContent.createdAt,
                        AppUtils.serverChatUTCDateTimeFormat,
                        AppUtils.targetTimeFormat
                    )
                // Same placeholder handling as on the agent side: message must be non-null, and
                // {{BASE_URL}} is replaced before HTML parsing.
                if (chatContent.message!!.contains("{{BASE_URL}}")) {
                    val imageUrl = chatContent.message!!.replace(
                        "{{BASE_URL}}",
                        WebConstant.BASE_URL.toString()
                    )
                    holder.itemView.findViewById<AppCompatTextView>(R.id.tvUserMessage)
                        .text = Html.fromHtml(imageUrl)
                    holder.itemView.findViewById<AppCompatTextView>(R.id.tvUserMessage)
                        .visibility = View.VISIBLE
                } else if (chatContent.isHTML) {
                    // Version split for fromHtml, matching the agent side.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        holder.itemView.findViewById<AppCompatTextView>(R.id.tvUserMessage)
                            .text =
                            Html.fromHtml(chatContent.message, Html.FROM_HTML_MODE_COMPACT)
                    } else {
                        holder.itemView.findViewById<AppCompatTextView>(R.id.tvUserMessage)
                            .text = Html.fromHtml(chatContent.message)
                    }
                } else if (chatContent.isGif == 1) {
                    // On this side the GIF check comes before the attachment check. A message with
                    // isGif equal to 1 and isAttachment equal to "1" therefore shows the GIF here,
                    // but the attachment if it were sent by "1".
                    holder.itemView.findViewById<RoundedImageView>(R.id.ivMsgUser).visibility =
                        View.VISIBLE
                    Glide.with(currActivity).asGif()
                        .load(
                            chatContent.gifUrl
                        )
                        .into(holder.itemView.findViewById<RoundedImageView>(R.id.ivMsgUser))
                } else if (!chatContent.isAttachment.equals("0")) {
                    // Any isAttachment value other than "0" loads CHARURL plus attachmentFile into
                    // ivMsgUser.
                    Glide.with(currActivity).load(
                            Constant.CHARURL +
                                    chatContent.attachmentFile
                        )
                        .into(holder.itemView.findViewById<RoundedImageView>(R.id.ivMsgUser))
                    holder.itemView.findViewById<RoundedImageView>(R.id.ivMsgUser).visibility =
                        View.VISIBLE
                } else if (chatContent.isSystem) {

                    // The welcome strings are matched exactly and are case-sensitive, so a
                    // variation in spacing falls through to the else branch. Other system text is
                    // written to tvUserStatusMessage and made visible, while llUserChatMessage is
                    // hidden.
                    if (chatContent.message.equals("Welcome null,how can I help you today?")) {
                        holder.itemView.findViewById<TextView>(R.id.tvUserStatusMessage).visibility =
                            View.GONE
                        llUserChatMessage.visibility = View.GONE
                    } else if (chatContent.message.equals("Welcome , how can I help you today?")) {
                        holder.itemView.findViewById<TextView>(R.id.tvUserStatusMessage).visibility =
                            View.GONE
                        llUserChatMessage.visibility = View.GONE
                    } else {
                        holder.itemView.findViewById<TextView>(R.id.tvUserStatusMessage).visibility =
                            View.VISIBLE
                        holder.itemView.findViewById<TextView>(R.id.tvUserStatusMessage).text =
                            chatContent.message
                        llUserChatMessage.visibility = View.GONE

                    }

                }else if (chatContent.message
                        .equals("Welcome null,how can I help you today?")
                ) {
                    // A non-system user message that exactly equals one of the welcome strings
                    // hides the user bubble.
                    holder.itemView.findViewById<TextView>(R.id.tvUserStatusMessage).visibility =
                        View.GONE
                    llUserChatMessage.visibility = View.GONE
                } else if (chatContent.message.equals("Welcome , how can I help you today?")) {
                    holder.itemView.findViewById<TextView>(R.id.tvUserStatusMessage).visibility =
                        View.GONE
                    llUserChatMessage.visibility = View.GONE

                }else{

                    // Fallback for ordinary user text: the raw message is shown without HTML
                    // parsing.
                    holder.itemView.findViewById<AppCompatTextView>(R.id.tvUserMessage)
                        .visibility = View.VISIBLE
                    holder.itemView.findViewById<AppCompatTextView>(R.id.tvUserMessage).text =
                        chatContent.message
                }
                // Parses createdAt with serverChatUTCDateTimeFormat and shows it in
                // displayTimeFormat.
                holder.itemView.findViewById<TextView>(R.id.tvUserTime).text =
                    AppUtils.convertDateFormat(
                        chatContent.createdAt,
                        AppUtils.serverChatUTCDateTimeFormat, AppUtils.displayTimeFormat
                    )

                // Re-hides the agent bubble, so only the user side can be visible on this row.
                llAgentChatMessage.visibility = View.GONE
                holder.setIsRecyclable(false)
            }
            // Unknown or missing sender: show neither bubble
            else -> {
                llAgentChatMessage.visibility = View.GONE
                llUserChatMessage.visibility = View.GONE
                // Rows with an unknown sender are also marked non-recyclable, in line with the
                // other branches.
                holder.setIsRecyclable(false)
            }

        }

    }

    /**
     * Reads the live size of the shared list, so items the caller adds to arrayChat appear only
     * after the matching notify call.
     */
    override fun getItemCount(): Int {
        return arrayChat.size
    }
}
