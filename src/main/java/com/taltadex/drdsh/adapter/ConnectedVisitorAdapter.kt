/*
 * Shows a list of visitors as rows with initials, a full name or the IP address, and a status
 * label with one matching icon. Each holder wires the user-info text once to open
 * VisitorInformationActivity for whatever visitor the row holds when clicked, while
 * onBindViewHolder sets the status icon and its click action on every bind. Status 0 is online, 1
 * waiting, 2 chatting and any other value offline. The stored user details from AppPreferences
 * must exist, because both the agent field and each bind read them with a non-null assertion.
 */
package com.taltadex.drdsh.adapter

import android.app.Activity
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.taltadex.drdsh.R
import com.taltadex.drdsh.activity.ChatActivity
import com.taltadex.drdsh.activity.HomeActivity
import com.taltadex.drdsh.activity.VisitorInformationActivity
import com.taltadex.drdsh.activity.VisitorListActivity
import com.taltadex.drdsh.model.Agent
import com.taltadex.drdsh.model.DrdshUser
import com.taltadex.drdsh.utils.AppPreferences


class ConnectedVisitorAdapter(
    var currActivity: Activity,
    var arrayCanned: ArrayList<DrdshUser>
) :

    RecyclerView.Adapter<ConnectedVisitorAdapter.MyViewHolder>() {

    /**
     * Logged-in agent read once when the adapter is built, so construction throws if no user
     * details are stored.
     */
    var agent :Agent = AppPreferences.getInstance(currActivity).userDetails!!

    /**
     * The click listener is attached once per holder in init rather than on every bind, so
     * recycled rows keep a single listener.
     */
    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        init {
            try {

                itemView.findViewById<TextView>(R.id.tvUserInfo).setOnClickListener {

                    // adapterPosition is read when the click happens, so it follows the row's
                    // current place in the list rather than where it was first bound; a row being
                    // removed has none.
                    if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                    var model = arrayCanned!![adapterPosition]
                    VisitorInformationActivity.open(currActivity, model)
                }

            } catch (e: Exception) {

            }

        }
    }

    /**
     * attachToRoot is false so the row gets the RecyclerView's layout params without being added
     * to it; RecyclerView attaches it itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.row_connected_visitor_message, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {



        var model = arrayCanned!![position]

        try {

            val name: String? = model.name

            // When the name is blank or null, the initials badge is cleared and the IP address
            // takes the name's place.
            if (model.name?.isBlank() == true) {

                holder.itemView.findViewById<TextView>(R.id.tvUserName).setText("")
                holder.itemView.findViewById<TextView>(R.id.tvFullUserName).setText(model.ipAddress)
            } else if (model.name == null) {
                holder.itemView.findViewById<TextView>(R.id.tvUserName).setText("")
                holder.itemView.findViewById<TextView>(R.id.tvFullUserName).setText(model.ipAddress)
            } else {

                // initials from the first two words of the name
                val nameSplit = name!!.trim().split("\\s+".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                // Example: "john ronald smith" gives "JR" and "alice" gives "A".
                var initials = if (nameSplit.size > 1) {
                    nameSplit[0].first().uppercaseChar().toString() + nameSplit[1].first().uppercaseChar()
                } else {
                    nameSplit[0].first().uppercaseChar().toString()
                }

                holder.itemView.findViewById<TextView>(R.id.tvUserName).setText(initials)
                holder.itemView.findViewById<TextView>(R.id.tvFullUserName).setText(model.name)

            }


            // Read again on each bind and captured by the chatting listener below, so that click
            // compares against the details stored when the row was bound.
            val userDetails = AppPreferences.getInstance(currActivity).userDetails!!

            // only the icon of this visitor's status shows, also in a row bound before to another
            for (icon in listOf(R.id.ivOnline, R.id.ivWaiting, R.id.ivImgIconChat, R.id.ivOffline)) {
                holder.itemView.findViewById<ImageView>(icon).visibility = View.GONE
            }
            // Each branch overwrites the status text, so a recycled row never keeps a label from a
            // visitor it showed before.
            if (model.status == 0) {
                holder.itemView.findViewById<TextView>(R.id.tvStatus).text =
                    currActivity.getString(R.string.online)
                holder.itemView.findViewById<ImageView>(R.id.ivOnline).setImageResource(R.drawable.ic_online)
                holder.itemView.findViewById<ImageView>(R.id.ivOnline).visibility = View.VISIBLE
                // This listener captures the model and the position from this bind, not the
                // holder's live adapterPosition, so it passes the index the row had when it was
                // bound.
                holder.itemView.findViewById<ImageView>(R.id.ivOnline)
                    .setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View?) {
                            if (currActivity is VisitorListActivity) {
                                (currActivity as VisitorListActivity).chatWithVisitor(model, position)
                            }

                        }
                    })
            } else if (model.status == 1) {
                holder.itemView.findViewById<TextView>(R.id.tvStatus).text =
                    currActivity.getString(R.string.waiting)
                holder.itemView.findViewById<ImageView>(R.id.ivWaiting).visibility = View.VISIBLE
                holder.itemView.findViewById<ImageView>(R.id.ivWaiting)
                    .setImageResource(R.drawable.waiting)
                holder.itemView.findViewById<ImageView>(R.id.ivWaiting)
                    .setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View?) {
                            // The waiting icon opens HomeActivity whatever the visitor is.
                            HomeActivity.open(currActivity)

                        }
                    })
            } else if (model.status == 2) {
                holder.itemView.findViewById<TextView>(R.id.tvStatus).text =
                    currActivity.getString(R.string.chatting)
                holder.itemView.findViewById<ImageView>(R.id.ivImgIconChat).visibility =
                    View.VISIBLE
                holder.itemView.findViewById<ImageView>(R.id.ivImgIconChat)
                    .setImageResource(R.drawable.chatting)
                holder.itemView.findViewById<ImageView>(R.id.ivImgIconChat)
                    .setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View?) {
                            // Only the agent assigned to this visitor enters the chat; any other
                            // agent gets the visitor's information screen instead.
                            if (model.agentId == userDetails.id){
                                val intent =
                                    Intent(
                                        currActivity,
                                        ChatActivity::class.java
                                    )
                                intent.putExtra("currDrdshUser", model)
                                // With CLEAR_TOP, an existing ChatActivity in the task has the
                                // activities above it finished, so chats do not pile up on the
                                // back stack.
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                currActivity.startActivity(intent)
                            }else{
                                VisitorInformationActivity.open(currActivity,model)
                            }

                        }
                    })
            } else {
                holder.itemView.findViewById<TextView>(R.id.tvStatus).text =
                    currActivity.getString(R.string.offline)

                // The offline icon gets no click listener, so tapping it does nothing unless an
                // earlier bind set one.
                holder.itemView.findViewById<ImageView>(R.id.ivOffline)
                    .setImageResource(R.drawable.ic_offline)
                holder.itemView.findViewById<ImageView>(R.id.ivOffline).visibility = View.VISIBLE
            }



        } catch (e: Exception) {

        }


    }

    override fun getItemCount(): Int {
        return arrayCanned.size
    }

}
