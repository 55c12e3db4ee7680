/*
 * Html.fromHtml calls getDrawable for each img tag and gets an empty BitmapHolder back at once.
 * Glide fills the holder later and sets the text again, so the layout is done over.
 */
package com.taltadex.drdsh.utils

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.text.Html
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

/**
 * Loads the images of an HTML message into its TextView: each starts empty and is drawn once
 * Glide has fetched it.
 */
class ImageGetter(private val resources: Resources, private val textView: TextView) : Html.ImageGetter {

    override fun getDrawable(source: String?): Drawable {
        val holder = BitmapHolder()
        Glide.with(textView).asBitmap().load(source).into(object : CustomTarget<Bitmap>() {
            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                holder.drawable = BitmapDrawable(resources, resource)
                holder.drawable!!.setBounds(0, 0, resource.width, resource.height)
                // The holder's own bounds decide how much room the text leaves for the image. They
                // start empty, so until this point the image takes no room.
                holder.setBounds(0, 0, resource.width, resource.height)
                // Setting the same text again makes the TextView lay out and draw once more at the
                // new size.
                textView.text = textView.text
            }

            override fun onLoadCleared(placeholder: Drawable?) {}
        })
        return holder
    }

    private class BitmapHolder : BitmapDrawable() {
        var drawable: Drawable? = null
        override fun draw(canvas: Canvas) {
            drawable?.draw(canvas)
        }
    }
}
