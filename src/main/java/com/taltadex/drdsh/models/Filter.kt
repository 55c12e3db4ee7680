/*
 * Describes one filter option read from JSON by Gson, with a local selection flag kept alongside
 * the mapped fields.
 */
package com.taltadex.drdsh.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

class Filter(): Serializable {
    var isSelected:Boolean=false
    @SerializedName("country")
    @Expose
    var country: String? = null

    @SerializedName("full_url")
    @Expose
    var full_url: String? = null

    @SerializedName("duration")
    @Expose
    var duration: String? = null

    @SerializedName("minutes")
    @Expose
    var minutes: Long? = null

    @SerializedName("visitor_subject")
    @Expose
    var visitor_subject: String? = null

    @SerializedName("type")
    @Expose
    var type: String? = null
}
