/*
 * Lists filter attribute labels, paints the selected row white and the rest grey, and turns a
 * tapped label into a field key for FilterActivity. rowIndex is the state shared by the two paths:
 * the click handler sets it and requests a rebind, and onBindViewHolder reads it to choose each
 * row's colour. It starts at 0, so the first row is highlighted before any tap. English and Arabic
 * labels map to the same keys, and the hosting activity must be a FilterActivity whenever a mapped
 * label is tapped.
 */
package com.taltadex.drdsh.adapter

import android.app.Activity
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.taltadex.drdsh.R
import com.taltadex.drdsh.activity.FilterActivity
import com.taltadex.drdsh.utils.AppUtils

class FilterAdapter(
    var currActivity: Activity,
    var arrAttribute: Array<String>
) :

    RecyclerView.Adapter<FilterAdapter.MyViewHolder>() {
    /**
     * Index of the highlighted row, kept in the adapter because holders are recycled and cannot
     * hold selection themselves.
     */
    var rowIndex = 0

    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        init {
            itemView.findViewById<LinearLayout>(R.id.llMain)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(p0: View?) {
                        // adapterPosition is read at click time, so it names the row's current
                        // slot in the array.
                        var string = arrAttribute!![adapterPosition]
                        rowIndex = adapterPosition
                        // Rebinding every row is what repaints the old selection grey; changing
                        // rowIndex alone would leave it white.
                        notifyDataSetChanged()


                        // Matching is exact, so a label not listed here only moves the highlight.
                        // For example, "COUNTRY" and "الدولة" both send "country". The cast throws
                        // ClassCastException if the host is not a FilterActivity.
                        when(string){
                            "SUBJECT" ->{

                                var filterActivity = currActivity as FilterActivity

                                filterActivity.getFilterName("visitor_subject")
                            }

                            "COUNTRY" ->{

                                var filterActivity = currActivity as FilterActivity

                                filterActivity.getFilterName("country")
                            }

                            "DURATION" ->{

                                var filterActivity = currActivity as FilterActivity

                                filterActivity.getFilterName("duration")
                            }

                            "URL" ->{

                                var filterActivity = currActivity as FilterActivity

                                filterActivity.getFilterName("full_url")
                            }



                            "العنوان" ->{

                                // The Arabic labels below reach the same keys as the English ones
                                // above, so both languages request the same filters.
                                var filterActivity = currActivity as FilterActivity

                                filterActivity.getFilterName("visitor_subject")
                            }

                            "المدة" ->{

                                var filterActivity = currActivity as FilterActivity

                                filterActivity.getFilterName("duration")
                            }


                            "الدولة" ->{

                                var filterActivity = currActivity as FilterActivity

                                filterActivity.getFilterName("country")
                            }
                            "الرابط" ->{

                                var filterActivity = currActivity as FilterActivity

                                filterActivity.getFilterName("full_url")
                            }
                        }
                    }
                })


        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FilterAdapter.MyViewHolder {

        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.row_create_filter, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: FilterAdapter.MyViewHolder, position: Int) {
        var string = arrAttribute!![position]
        AppUtils.setText(holder.itemView.findViewById<TextView>(R.id.tvFilter), string)
        // Each bind sets either colour, so a recycled row never keeps a stale highlight.
        if (rowIndex == position) {
            holder.itemView.findViewById<LinearLayout>(R.id.llMain).setBackgroundColor(Color.parseColor("#FFFFFF"));
        } else {
            holder.itemView.findViewById<LinearLayout>(R.id.llMain).setBackgroundColor(Color.parseColor("#E5E5E5"));
        }
    }

    /**
     * The count follows the array passed in; replacing arrAttribute needs a notify call before the
     * list shows it.
     */
    override fun getItemCount(): Int {
        return arrAttribute!!.size
    }


}
