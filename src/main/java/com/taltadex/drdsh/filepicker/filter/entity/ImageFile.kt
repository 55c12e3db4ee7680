/*
 * Parcelable so ImagePickActivity can return a list of them in an Intent. The parcel holds only
 * the path, written and read back in the same order, and a null path goes through as null.
 */
package com.taltadex.drdsh.filepicker.filter.entity

import android.os.Parcel
import android.os.Parcelable

/**
 * An image picked in ImagePickActivity: the path of its file on the device.
 */
class ImageFile(var path: String?) : Parcelable {

    constructor(parcel: Parcel) : this(parcel.readString())

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(path)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<ImageFile> {
        override fun createFromParcel(parcel: Parcel): ImageFile = ImageFile(parcel)
        override fun newArray(size: Int): Array<ImageFile?> = arrayOfNulls(size)
    }
}
