/*
 * Inflates the popup layout at full screen size, loads the image URL into ivPhoto with Glide in
 * init and shows the popup centred on the anchor's window, so building one is enough to show it.
 */
package com.taltadex.drdsh.PhotoFullPopupWindow

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupWindow
import com.bumptech.glide.Glide
import com.taltadex.drdsh.R

/**
 * Shows a chat image over the whole screen; tapping it or its close button closes it.
 */
class PhotoFullPopupWindow(anchor: View, imageUrl: String, context: Context) :
    PopupWindow(LayoutInflater.from(context).inflate(R.layout.popup_photo_full, null),
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true) {

    init {
        val image = contentView.findViewById<ImageView>(R.id.ivPhoto)
        Glide.with(context).load(imageUrl).into(image)
        image.setOnClickListener { dismiss() }
        contentView.findViewById<ImageView>(R.id.ivClose).setOnClickListener { dismiss() }
        // Showing comes last, once both close listeners are set.
        showAtLocation(anchor, Gravity.CENTER, 0, 0)
    }
}
