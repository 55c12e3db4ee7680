/*
 * Maps an offline visitor message from JSON via Gson, with every property defaulting to an empty
 * string. Because the class has a no-argument constructor, Gson keeps those defaults for missing
 * keys. An explicit JSON null is still written in by reflection, past Kotlin's non-null type.
 */
package com.taltadex.drdsh.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

class OfflineMessage: Serializable {
    @SerializedName("ip_address")
    @Expose
    var ipAddress = ""

    @SerializedName("country")
    @Expose
    var country = ""

    @SerializedName("location")
    @Expose
    var location = ""

    @SerializedName("visitor_subject")
    @Expose
    var visitorSubject = ""

    @SerializedName("name")
    @Expose
    var name = ""

    @SerializedName("email")
    @Expose
    var email = ""

    @SerializedName("mobile")
    @Expose
    var mobile = ""

    @SerializedName("message")
    @Expose
    var message = ""

    @SerializedName("_id")
    @Expose
    var id = ""

    @SerializedName("createdAt")
    @Expose
    var createdAt = ""


}
