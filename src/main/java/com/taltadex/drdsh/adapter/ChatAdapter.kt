/*
 * Binds a list of ChatMessage records to rows of a RecyclerView, where every row is inflated from
 * one layout holding both an agent block and a user block. Binding hides both blocks, uses sendBy
 * to reveal one of them, and then picks text, HTML, GIF, attachment image or system text by
 * testing the message's fields in a fixed order. Each view holder, when created, passes its row
 * view to ChatActivity if that is the host, and wires both image views to open a full-size popup
 * for whatever message its position holds at tap time.
 */
package com.taltadex.drdsh.adapter

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.text.Html
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.github.siyamed.shapeimageview.RoundedImageView
import com.taltadex.drdsh.PhotoFullPopupWindow.PhotoFullPopupWindow
import com.taltadex.drdsh.R
import com.taltadex.drdsh.activity.ChatActivity
import com.taltadex.drdsh.models.ChatMessage
import com.taltadex.drdsh.netUtils.WebConstant
import com.taltadex.drdsh.utils.AppUtils
import com.taltadex.drdsh.utils.Constant
import com.taltadex.drdsh.utils.ImageGetter
import java.util.Locale

/**
 * currActivity serves as the Glide request owner, the source of string resources and the context
 * for the photo popup. arrayChat is read by index both while binding and inside the click
 * listeners, so it must match what the adapter last reported to RecyclerView.
 */
class ChatAdapter(
    private var currActivity: Activity, private var arrayChat: ArrayList<ChatMessage>, var visitorCurrentStatus: Int
) :
    RecyclerView.Adapter<ChatAdapter.MyViewHolder>() {


    /**
     * Sender type does not choose the layout: every row inflates row_chat, and binding decides
     * which block shows. attachToRoot is false because RecyclerView adds the view itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView =
            LayoutInflater.from(parent.context).inflate(R.layout.row_chat, parent, false)
        return MyViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val message = arrayChat[position]
        val binding: View = holder.itemView
        val llAgentChatMessage = binding.findViewById<LinearLayout>(R.id.llAgentChatMessage)

        // Both blocks are hidden first because rows are reused, so a row never keeps the block
        // from its previous message. Any sendBy other than "1" or "2" leaves both hidden.
        llAgentChatMessage.visibility = View.GONE
        val llUserChatMessage = binding.findViewById<LinearLayout>(R.id.llUserChatMessage)
        llUserChatMessage.visibility = View.GONE


        // "1" is shown in the agent row, "2" in the user row
        when (message.sendBy) {
            "1" -> {
                // The three agent content views start hidden so that only the branch chosen below
                // makes one visible.
                val tvMessage = binding.findViewById<TextView>(R.id.tvAgentMessage)
                tvMessage.visibility = View.GONE
                val tvAgentMsg = binding.findViewById<TextView>(R.id.tvAgentSysMsg)
                tvAgentMsg.visibility = View.GONE

                val ivAgent = binding.findViewById<RoundedImageView>(R.id.ivMsgAgent)
                ivAgent.visibility = View.GONE


                llAgentChatMessage.visibility = View.VISIBLE

                // createdAt is formatted twice in this block: here it is parsed with
                // serverChatUTCDateTimeFormat, and for tvAgentTime it is parsed with
                // mongoDateTimeFormat.
                val tvMessageTime = binding.findViewById<TextView>(R.id.tvOutgoingMsgTime)
                tvMessageTime.text = AppUtils.convertDateFormat(
                    message.createdAt,
                    AppUtils.serverChatUTCDateTimeFormat,
                    AppUtils.targetTimeFormat
                )

                // The placeholder test comes before every other check. Any body containing
                // {{BASE_URL}} is rendered as HTML in tvMessage after substitution, whatever
                // isHTML, isAttachment or isGif say. For example, href='{{BASE_URL}}doc' becomes
                // WebConstant.BASE_URL followed by doc.
                if (message.message.contains("{{BASE_URL}}")) {
                    val url = message.message.replace("{{BASE_URL}}", "${WebConstant.BASE_URL}")
                    tvMessage.text = Html.fromHtml(url)
                    tvMessage.visibility = View.VISIBLE
                } else {
                    // A body that is exactly "[]" leaves every content view hidden, so the row
                    // shows only its times and tick icon.
                    if (message.message == "[]") {

                        Log.e("jsdj", "test")
                    } else {


                        // For agent rows the first test that matches wins, in this order: isHTML,
                        // then attachment, then system, then GIF, then plain text.
                        if (message.isHTML) {
                            // From API 24 the HTML goes through ImageGetter so inline images load
                            // into tvAgentMsg, and LinkMovementMethod makes links tappable. The
                            // older path shows the text without images or link handling.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                tvAgentMsg.visibility = View.VISIBLE
                                val resources = currActivity.resources
                                val imageGetter = ImageGetter(resources, tvAgentMsg)
                                val htmlText = message.message
                                val styledText: Spanned = HtmlCompat.fromHtml(
                                    htmlText,
                                    HtmlCompat.FROM_HTML_MODE_LEGACY,
                                    imageGetter,
                                    null
                                )
                                tvAgentMsg.movementMethod = LinkMovementMethod.getInstance()

                                tvAgentMsg.text = styledText
                            } else {
                                tvAgentMsg.text = Html.fromHtml(message.message)
                                tvAgentMsg.visibility = View.VISIBLE
                            }


                        } else {
                            // isAttachment is a string, and any value other than "0" counts as an
                            // attachment. The image URL is Constant.CHARURL with attachmentFile
                            // appended directly.
                            if (message.isAttachment != "0") {

                                Glide.with(currActivity).load(Constant.CHARURL + message.attachmentFile)
                                    .into(ivAgent)
                                ivAgent.visibility = View.VISIBLE


                            } else {


                                // Every system path ends with tvAgentMsg and the whole agent block
                                // hidden, so a system message sent as "1" takes up no visible
                                // space even though its text is set.
                                if (message.isSystem) {
                                    // The welcome template is matched by exact text. The name goes
                                    // between the title_welcome and title_how_can_i_help_you
                                    // strings rather than replacing {{USER}} inside the body.
                                    if (message.message == "Welcome {{USER}}, how can I help you today?") {

                                        tvAgentMsg.visibility = View.GONE

                                        tvAgentMsg.text =
                                            currActivity.resources.getString(R.string.title_welcome) + message.visitorId.name + currActivity.resources.getString(
                                                R.string.title_how_can_i_help_you
                                            )

                                    } else {

                                        tvAgentMsg.text = message.message

                                        tvAgentMsg.visibility = View.GONE
                                    }
                                    tvAgentMsg.visibility = View.GONE
                                    llAgentChatMessage.visibility = View.GONE

                                } else {

                                    // Only isGif == 1 selects the GIF path; any other value falls
                                    // through to plain text in tvMessage.
                                    if (message.isGif == 1) {

                                        ivAgent.visibility = View.VISIBLE


                                        Glide.with(currActivity).asGif().load(message.gifUrl).into(ivAgent)

                                    } else {
                                        tvMessage.visibility = View.VISIBLE

                                        // For a non-system agent welcome, the text is built but
                                        // tvMessage is hidden again right after, so nothing shows.
                                        if (message.message == "Welcome {{USER}}, how can I help you today?") {

                                            tvMessage.text =
                                                currActivity.resources.getString(R.string.title_welcome) + message.visitorId.name + currActivity.resources.getString(
                                                    R.string.title_how_can_i_help_you
                                                )
                                            tvMessage.visibility = View.GONE

                                        } else {
                                            tvMessage.text = message.message

                                        }
                                    }
                                }
                            }
                        }
                    }
                }


                val tvTimes = binding.findViewById<TextView>(R.id.tvAgentTime)

                tvTimes.text = AppUtils.convertDateFormat(
                    message.createdAt,
                    AppUtils.mongoDateTimeFormat,
                    AppUtils.displayTimeFormat
                )

                llUserChatMessage.visibility = View.GONE
                // readAt is tested before deliveredAt, so a message with both set gets
                // ic_delivered. A message with neither set gets ic_tick.
                if (message.readAt != null) {
                    binding.findViewById<ImageView>(R.id.ivSent).setImageResource(R.drawable.ic_delivered)
                    // Each outcome marks the holder not recyclable, which keeps it out of the
                    // recycled pool, so RecyclerView inflates more holders as the list scrolls.
                    holder.setIsRecyclable(false)
                } else if (message.deliveredAt != null) {
                    binding.findViewById<ImageView>(R.id.ivSent).setImageResource(R.drawable.ic_seen)
                    holder.setIsRecyclable(false)
                } else {
                    binding.findViewById<ImageView>(R.id.ivSent).setImageResource(R.drawable.ic_tick)
                    holder.setIsRecyclable(false)
                }
            }

            "2" -> {


                // The user block mirrors the agent block. Its message, image and status views are
                // hidden first so that stale content from a reused row cannot show.
                val tvMessageUser = binding.findViewById<AppCompatTextView>(R.id.tvUserMessage)
                tvMessageUser.visibility = View.GONE

                val ivMsgUser = binding.findViewById<RoundedImageView>(R.id.ivMsgUser)
                ivMsgUser.visibility = View.GONE

                llUserChatMessage.visibility = View.VISIBLE

                // tvDrStatus receives only the text of system messages in this block.
                val tvDrStatus = binding.findViewById<TextView>(R.id.tvUserStatusMessage)

                tvDrStatus.visibility = View.GONE


                val tvIncomingMsgTime = binding.findViewById<TextView>(R.id.tvIncomingMsgTime)
                tvIncomingMsgTime.text = AppUtils.convertDateFormat(
                    message.createdAt,
                    AppUtils.serverChatUTCDateTimeFormat,
                    AppUtils.targetTimeFormat
                )


                if (message.message.contains("{{BASE_URL}}")) {
                    val url = message.message.replace("{{BASE_URL}}", "${WebConstant.BASE_URL}")
                    tvMessageUser.text = Html.fromHtml(url)
                    tvMessageUser.visibility = View.VISIBLE
                } else {
                    if (message.message == "[]") {

                        Log.e("jsdj", "test")
                    } else {


                        // On API 24 and up, user HTML uses compact mode. No image getter or
                        // movement method is set here, unlike the agent HTML path.
                        if (message.isHTML) {

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                tvMessageUser.text = Html.fromHtml(
                                    message.message,
                                    Html.FROM_HTML_MODE_COMPACT
                                )
                            } else {
                                tvMessageUser.text = Html.fromHtml(message.message)
                            }
                            tvMessageUser.visibility = View.VISIBLE


                        } else {


                            // The user order differs from the agent order: GIF is tested before
                            // attachment, and both come before the system check.
                            if (message.isGif == 1) {

                                ivMsgUser.visibility = View.VISIBLE


                                Glide.with(currActivity).asGif().load(message.gifUrl).into(ivMsgUser)

                            } else {

                                if (message.isAttachment != "0") {


                                    Glide.with(currActivity).load(Constant.CHARURL + message.attachmentFile)
                                        .into(ivMsgUser)
                                    ivMsgUser.visibility = View.VISIBLE


                                } else {
                                    // A system message in the user block writes its text, or the
                                    // welcome line with the visitor name, into tvDrStatus, marks
                                    // tvDrStatus visible, and then hides llUserChatMessage.
                                    if (message.isSystem) {
                                        if (message.message == "Welcome {{USER}}, how can I help you today?") {

                                            tvDrStatus.text =
                                                currActivity.resources.getString(R.string.title_welcome) + message.visitorId.name + currActivity.resources.getString(
                                                    R.string.title_how_can_i_help_you
                                                )

                                        } else {

                                            tvDrStatus.text = message.message
                                        }
                                        tvDrStatus.visibility = View.VISIBLE
                                        llUserChatMessage.visibility = View.GONE
                                    } else {
                                        // Unlike the agent path, a non-system welcome in the user
                                        // block stays visible, with the visitor name inserted.
                                        if (message.message == "Welcome {{USER}}, how can I help you today?") {

                                            tvMessageUser.text =
                                                currActivity.resources.getString(R.string.title_welcome) + message.visitorId.name + currActivity.resources.getString(
                                                    R.string.title_how_can_i_help_you
                                                )


                                        } else {
                                            tvMessageUser.text = message.message
                                        }
                                        tvMessageUser.visibility = View.VISIBLE
                                    }


                                }
                            }
                        }
                    }
                }
                // The tick icon follows the same readAt-then-deliveredAt precedence as the agent
                // branch, but targets ivIncomingMsgSent.
                if (message.readAt != null) {
                    binding.findViewById<ImageView>(R.id.ivIncomingMsgSent)
                        .setImageResource(R.drawable.ic_delivered)
                } else if (message.deliveredAt != null) {
                    binding.findViewById<ImageView>(R.id.ivIncomingMsgSent)
                        .setImageResource(R.drawable.ic_seen)
                } else {
                    binding.findViewById<ImageView>(R.id.ivIncomingMsgSent)
                        .setImageResource(R.drawable.ic_tick)
                }

                val tvMessageTimes = binding.findViewById<TextView>(R.id.tvUserTime)


                // This time is parsed with the same format as tvIncomingMsgTime but output with
                // displayTimeFormat, so the two labels can differ only in output pattern.
                tvMessageTimes.text = AppUtils.convertDateFormat(
                    message.createdAt,
                    AppUtils.serverChatUTCDateTimeFormat,
                    AppUtils.displayTimeFormat
                )


                llAgentChatMessage.visibility = View.GONE
                holder.setIsRecyclable(false)
            }
            else -> {
                // An unknown sender still takes a position in the list, but it binds to a row with
                // both blocks hidden.
                llAgentChatMessage.visibility = View.GONE
                llUserChatMessage.visibility = View.GONE
                holder.setIsRecyclable(false)
            }

        }


    }

    /**
     * The count is read straight from the list, so adding to arrayChat needs a matching notify
     * call before the new item is bound.
     */
    override fun getItemCount() = arrayChat.size

    /**
     * Declared inner so that the holder can reach currActivity and arrayChat for its listeners.
     */
    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        init {

            // currActivity is a var property, so Kotlin cannot smart-cast it after the is check,
            // and the explicit cast is needed. Every newly created row view is handed to
            // ChatActivity, not each bind.
            if(currActivity is ChatActivity){

                (currActivity as ChatActivity).getItemViewOfAdapter(itemView)

            }

            // The listener is set once per holder and looks up the message through adapterPosition
            // when tapped, so it follows whatever message the holder was last bound to. The popup
            // always uses CHARURL plus attachmentFile, not gifUrl.
            itemView.findViewById<RoundedImageView>(R.id.ivMsgAgent).setOnClickListener {
                arrayChat[adapterPosition].let { chatmessage ->
                    PhotoFullPopupWindow(
                        itemView, Constant.CHARURL + chatmessage.attachmentFile, currActivity
                    )


                }
            }
            itemView.findViewById<RoundedImageView>(R.id.ivMsgUser).setOnClickListener {
                arrayChat[adapterPosition].let { chatmessage ->

                    PhotoFullPopupWindow(
                        itemView, Constant.CHARURL + chatmessage.attachmentFile, currActivity
                    )
                }
            }

        }
    }

    /**
     * Characters at or below a space, such as spaces and control characters, are trimmed from both
     * ends, so " ar " becomes Locale("ar"). The locale becomes the default for the process and is
     * then written into this context's resources.
     */
    fun setDefaultLocale(context: Context, locale: String) {

        val newLocale = Locale(locale.trim { it <= ' ' })
        Locale.setDefault(newLocale)

        // A new Configuration is filled in with only the locale before being applied to the
        // context's resources, rather than copying the current configuration.
        val config = Configuration()
        config.locale = newLocale
        context.resources.updateConfiguration(config, context.resources.displayMetrics)
    }
}
