/*
 * onCreate builds the list of image paths once from MediaStore, then shows a three-column grid
 * whose adapter reads both that list and the picked list. Each tap toggles a pick and refreshes
 * the counter. A camera cell, when present, moves every image down one position. Done and a camera
 * result both end the screen through returnPicked, which sets the result and finishes.
 */
package com.taltadex.drdsh.filepicker.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.taltadex.drdsh.R
import com.taltadex.drdsh.filepicker.filter.entity.ImageFile
import java.io.File
import java.io.FileOutputStream

/**
 * Lists the device's images, newest first, for picking up to MaxNumber of them; with IsNeedCamera
 * the first cell takes a new photo instead. Done (or a photo taken) returns the picks as
 * ResultPickImage.
 */
class ImagePickActivity : AppCompatActivity() {
    private val images = ArrayList<ImageFile>()
    /**
     * Picks in the order they were made, never more than maxNumber of them.
     */
    private val picked = ArrayList<ImageFile>()
    private var maxNumber = 1
    private var needCamera = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_pick)
        // With no extras from the caller, one image may be picked and there is no camera cell.
        maxNumber = intent.getIntExtra("MaxNumber", 1)
        needCamera = intent.getBooleanExtra("IsNeedCamera", false)
        loadImages()
        val recycler = findViewById<RecyclerView>(R.id.rvImages)
        recycler.layoutManager = GridLayoutManager(this, 3)
        recycler.adapter = ImageAdapter()
        findViewById<View>(R.id.ivBack).setOnClickListener { finish() }
        findViewById<View>(R.id.tvDone).setOnClickListener { returnPicked() }
        showCount()
    }

    private fun loadImages() {
        contentResolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Images.Media.DATA),
            null, null, MediaStore.Images.Media.DATE_ADDED + " DESC"
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                // Column 0 is DATA, the only column asked for. Rows whose file is no longer on
                // disk are skipped.
                val path = cursor.getString(0)
                if (path != null && File(path).exists()) images.add(ImageFile(path))
            }
        }
    }

    private fun showCount() {
        // With two of five picked this reads 2/5.
        findViewById<TextView>(R.id.tvCount).text = "${picked.size}/$maxNumber"
    }

    private fun returnPicked() {
        // with nothing picked the caller gets no image
        if (picked.isEmpty()) setResult(Activity.RESULT_CANCELED)
        else setResult(Activity.RESULT_OK, Intent().putParcelableArrayListExtra("ResultPickImage", picked))
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The capture intent returns its photo as a Bitmap under the data extra. It is written as
        // a PNG to the cache so it can be returned as a path like the other picks.
        val photo = data?.extras?.get("data") as? Bitmap
        if (requestCode == REQUEST_CAMERA && resultCode == Activity.RESULT_OK && photo != null) {
            val file = File(cacheDir, "camera_${System.currentTimeMillis()}.png")
            FileOutputStream(file).use { photo.compress(Bitmap.CompressFormat.PNG, 100, it) }
            // When the picks are already full the oldest is dropped, so with maxNumber 1 the photo
            // replaces the earlier pick.
            if (picked.size >= maxNumber) picked.removeAt(0)
            picked.add(ImageFile(file.path))
            returnPicked()
        }
    }

    private inner class ImageAdapter : RecyclerView.Adapter<ImageAdapter.Holder>() {
        /**
         * With the camera cell, grid position 0 is the camera and position 4 shows images[3].
         */
        private val offset get() = if (needCamera) 1 else 0

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(LayoutInflater.from(parent.context).inflate(R.layout.row_image_pick, parent, false))

        override fun getItemCount() = images.size + offset

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val image = holder.itemView.findViewById<ImageView>(R.id.ivImage)
            val check = holder.itemView.findViewById<ImageView>(R.id.ivCheck)
            if (position < offset) {
                image.setImageResource(R.drawable.ic_camera)
                check.visibility = View.GONE
            } else {
                val file = images[position - offset]
                Glide.with(image).load(File(file.path!!)).into(image)
                check.visibility = View.VISIBLE
                // Picks are matched by path, not by object, so the tick still shows after the cell
                // is bound again.
                check.setImageResource(if (picked.any { it.path == file.path }) R.drawable.ic_right_tick else R.drawable.ic_untick)
            }
        }

        inner class Holder(view: View) : RecyclerView.ViewHolder(view) {
            init {
                view.setOnClickListener {
                    val position = adapterPosition
                    if (position < offset) {
                        startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA)
                        return@setOnClickListener
                    }
                    val file = images[position - offset]
                    val already = picked.firstOrNull { it.path == file.path }
                    // A second tap unpicks. A new image is ignored, with no message, once
                    // maxNumber are picked.
                    if (already != null) picked.remove(already)
                    else if (picked.size < maxNumber) picked.add(file)
                    // Only this cell is redrawn, then the counter is updated.
                    notifyItemChanged(position)
                    showCount()
                }
            }
        }
    }

    companion object {
        private const val REQUEST_CAMERA = 301
    }
}
