/*
 * Gson fills each field from the key named above it, and a text field stays null when the reply
 * leaves that key out. Serializable, so it can travel in an Intent or Bundle.
 */
package com.taltadex.drdsh.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * A visitor's details from the visitor details call.
 */
class UserInformationModel : Serializable {
    @SerializedName("name")
    @Expose
    var name: String? = null

    @SerializedName("ip_address")
    @Expose
    var ipAddress: String? = null

    @SerializedName("mobile")
    @Expose
    var mobile: String? = null

    @SerializedName("email")
    @Expose
    var email: String? = null

    @SerializedName("country")
    @Expose
    var country: String? = null

    @SerializedName("city")
    @Expose
    var city: String? = null

    @SerializedName("browser")
    @Expose
    var browser: String? = null

    @SerializedName("timezone")
    @Expose
    var timezone: String? = null

    /**
     * lat and lon are kept as the text the server sent; nothing here turns them into numbers.
     */
    @SerializedName("lat")
    @Expose
    var lat: String? = null

    @SerializedName("lon")
    @Expose
    var lon: String? = null

    @SerializedName("domain")
    @Expose
    var domain: String? = null

    @SerializedName("platform")
    @Expose
    var platform: String? = null

    @SerializedName("isp")
    @Expose
    var isp: String? = null

    @SerializedName("org")
    @Expose
    var org: String? = null

    @SerializedName("full_url")
    @Expose
    var fullUrl: String? = null

    @SerializedName("resolution")
    @Expose
    var resolution: String? = null

    /**
     * The counts start at 0, and that value stays when the reply has no such key.
     */
    @SerializedName("total_visits")
    @Expose
    var totalVisits: Int = 0

    @SerializedName("total_chats")
    @Expose
    var totalChats: Int = 0

    /**
     * Both chat times stay as the server's text; nothing here parses them.
     */
    @SerializedName("chatStartedAt")
    @Expose
    var chatStartedAt: String? = null

    @SerializedName("chatEndAt")
    @Expose
    var chatEndAt: String? = null
}
