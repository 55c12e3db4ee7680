/*
 * Holds a visitor or chat record parsed by Gson, with keys mapped by @SerializedName and some
 * fields accepting several alternate names. Unlike Agent, most fields start as an empty string, 0
 * or false. Every property has an initializer, so the class has a no-argument constructor, and
 * Gson keeps these defaults for keys missing from the JSON. Nested visitor data is parsed into
 * OffilineVisitorMOdel.
 */
package com.taltadex.drdsh.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.io.Serializable

class DrdshUser : Serializable {
    /**
     * The JSON key "stop" is read into this Boolean, and a missing key leaves it false.
     */
    @SerializedName("stop")
    @Expose
    var isTypingStopped: Boolean = false

    var messageUnRead: Int = 0

    @SerializedName("status")
    @Expose
    var status: Int = 0

    @SerializedName("total_chats")
    @Expose
    var totalChats: Int = 0

    @SerializedName("total_visits")
    @Expose
    var totalVisits: Int = 0

    /**
     * The nested object is parsed as OffilineVisitorMOdel and stays null when the key is missing.
     */
    @SerializedName("vd")
    @Expose
    var vd: OffilineVisitorMOdel? = null

    @SerializedName("company_id")
    @Expose
    var companyId: String? = ""
    @SerializedName("dc_id")
    @Expose
    var dc_id: String? = ""

    @SerializedName("visitor_message_id")
    @Expose
    var visitorMessageId: String? = ""
    @SerializedName("account_id")
    @Expose
    var accountId: String? = ""
    @SerializedName("ip_address")
    @Expose
    var ipAddress: String? = ""
    @SerializedName("browser")
    @Expose
    var browser: String? = ""
    @SerializedName("country")
    @Expose
    var country: String? = ""
    @SerializedName("location")
    @Expose
    var location: String = ""
    @SerializedName("domain")
    @Expose
    var domain: String? = ""
    @SerializedName("full_url")
    @Expose
    var fullUrl: String? = ""
    @SerializedName("visitor_subject")
    @Expose
    var visitorSubject: String? = ""
    @SerializedName("resolution")
    @Expose
    var resolution: String? = ""
    /**
     * Reads either "name" or "visitor_name", and if both appear Gson keeps the later one; output
     * always uses "name".
     */
    @SerializedName(value = "name", alternate = ["visitor_name"])
    @Expose
    var name: String? = ""
    @SerializedName("email")
    @Expose
    var email: String? = ""
    @SerializedName("mobile")
    @Expose
    var mobile: String? = ""
    @SerializedName("message")
    @Expose
    var message: String? = ""
    @SerializedName("agent_id")
    @Expose
    var agentId: String? = ""
    @SerializedName("agent_name")
    @Expose
    var agentName: String? = ""
    @SerializedName("invitedAt")
    @Expose
    var invitedAt: String? = ""
    @SerializedName("chatStartedAt")
    @Expose
    var chatStartedAt: String? = ""
    @SerializedName("chatEndAt")
    @Expose
    var chatEndAt: String = ""
    /**
     * Accepts "_id", "visitor_id" or "vid" on input and writes "_id", so payloads using any of
     * these keys fill the same field.
     */
    @SerializedName(value = "_id", alternate = ["visitor_id", "vid"])
    @Expose
    var id: String? = ""
    @SerializedName("createdAt")
    @Expose
    var createdAt: String = ""
    @SerializedName("isActiveChangeAt")
    @Expose
    var isActiveChangeAt: String = ""
    @SerializedName("file_type")
    @Expose
    var fileType: String? = ""
    @SerializedName("transferLog")
    @Expose
    var transferLog: String = ""
    @SerializedName("deliveredAt")
    @Expose
    var deliveredAt: String? = ""
    @SerializedName("readAt")
    @Expose
    var readAt: String = ""
    @SerializedName("typingText")
    @Expose
    var typingText: String = ""
    @SerializedName("timezone")
    @Expose
    var timezone: String = ""
    @SerializedName("lat")
    @Expose
    var lat: String = ""
    @SerializedName("lon")
    @Expose
    var lon: String = ""
    @SerializedName("isp")
    @Expose
    var isp: String = ""
    @SerializedName("org")
    @Expose
    var org: String = ""

    @SerializedName("dc_vid")
    @Expose
    var dc_vid: String = ""
}
