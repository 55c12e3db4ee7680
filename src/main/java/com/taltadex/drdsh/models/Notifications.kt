/*
 * Gson fills each field from the key of the same name and leaves it null when that key is missing.
 * data is parsed as a nested Data object.
 */
package com.taltadex.drdsh.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * The extraData of a push message: which socket event it stands for, the text to show, and the
 * request or message it is about.
 */
class Notifications : Serializable {
    @SerializedName("socketEvent")
    @Expose
    var socketEvent: String? = null

    @SerializedName("title")
    @Expose
    var title: String? = null

    @SerializedName("message")
    @Expose
    var message: String? = null

    @SerializedName("data")
    @Expose
    var data: Data? = null
}
