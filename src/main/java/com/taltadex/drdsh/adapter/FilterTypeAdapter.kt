/*
 * Shows a list of Filter entries as rows with a tick or untick icon, and toggles a row's selection
 * when it is tapped. Each holder's click handler flips isSelected on the tapped Filter in the
 * list, reports the Filter to the host if the host is a FilterActivity, and then rebinds every row
 * so the icons show the new state. Binding takes the row label from the first non-null field among
 * duration, country, full_url and visitor_subject, so one adapter serves several kinds of filter.
 * The Filter objects are changed in place, so the list passed in by the caller sees each new
 * selection.
 */
package com.taltadex.drdsh.adapter

import android.app.Activity
import android.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.taltadex.drdsh.R
import com.taltadex.drdsh.activity.FilterActivity
import com.taltadex.drdsh.models.Filter
import com.taltadex.drdsh.utils.AppUtils

import java.util.ArrayList

import kotlinx.android.synthetic.main.row_filter_type.view.*

class FilterTypeAdapter(private var currActivity: Activity, private var arrayServices: ArrayList<Filter>) :
    RecyclerView.Adapter<FilterTypeAdapter.MyViewHolder>() {

    private var dialog: AlertDialog? = null

    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        init {
            itemView.setOnClickListener {

                // The Filter is looked up by the holder's current position at tap time, not the
                // position it was bound at, and its flag is flipped on the shared object.
                var model = arrayServices.get(adapterPosition)
                model.isSelected = !model.isSelected
                // Hosts other than FilterActivity are not told about the change; only the Filter's
                // flag changes.
                if (currActivity is FilterActivity) {
                    (currActivity as FilterActivity).onFilterClick(model)
                }

                // Every row is rebound rather than just the tapped one, so onBindViewHolder
                // redraws each tick icon from isSelected.
                notifyDataSetChanged()


            }

        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        var view =
            LayoutInflater.from(parent.context).inflate(R.layout.row_filter_type, parent, false)
        return MyViewHolder(view)
    }


    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

        var model = arrayServices[position]
        // Fields are checked in a fixed order: a Filter with both duration and country set is
        // shown by its duration. If all four are null, no branch runs and the reused row keeps the
        // icon and text from its last binding.
        if (model.duration != null) {
            if (model.isSelected) {
                holder.itemView.ivFilter.setImageResource(R.drawable.ic_right_tick)
            } else {
                holder.itemView.ivFilter.setImageResource(R.drawable.ic_untick)
            }
            holder.itemView.tvFilterName.text = model.duration

        } else if (model.country != null) {
            if (model.isSelected) {
                holder.itemView.ivFilter.setImageResource(R.drawable.ic_right_tick)
            } else {
                holder.itemView.ivFilter.setImageResource(R.drawable.ic_untick)
            }
            holder.itemView.tvFilterName.text = model.country
        } else if (model.full_url != null) {
            if (model.isSelected) {
                holder.itemView.ivFilter.setImageResource(R.drawable.ic_right_tick)
            } else {
                holder.itemView.ivFilter.setImageResource(R.drawable.ic_untick)
            }
            AppUtils.setText(
                holder.itemView.tvFilterName,
                model.full_url
            )
        } else if (model.visitor_subject != null) {
            if (model.isSelected) {
                holder.itemView.ivFilter.setImageResource(R.drawable.ic_right_tick)
            } else {
                holder.itemView.ivFilter.setImageResource(R.drawable.ic_untick)
            }
            AppUtils.setText(
                holder.itemView.tvFilterName,
                model.visitor_subject
            )
        }
    }


    // The count follows the shared list, so it changes if the caller changes that list.
    override fun getItemCount(): Int {
        return arrayServices.size
    }

}
