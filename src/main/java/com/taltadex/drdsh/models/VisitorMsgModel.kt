/*
 * Gson maps a JSON visitor chat record onto this class, with each @SerializedName giving the JSON
 * key for its property. @Expose matters only when the Gson instance is built to skip fields
 * without it. The setters are private, so values arrive only through Gson's reflective field
 * writes. Keys missing from the JSON leave their property null.
 */
package com.taltadex.drdsh.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

class VisitorMsgModel : Serializable {
    /**
     * Typed Any? so that any JSON shape is accepted; Gson then fills it with a map, list, Double,
     * String or Boolean, and callers must check the type.
     */
    @SerializedName("location")
    @Expose
    var location: Any? = null
        private set

    @SerializedName("agent_image")
    @Expose
    var agentImage: String? = null
        private set

    @SerializedName("ip_address")
    @Expose
    var ipAddress: String? = null
        private set

    @SerializedName("company_id")
    @Expose
    var companyId: String? = null
        private set

    @SerializedName("agent_id")
    @Expose
    var agentId: String? = null
        private set

    @SerializedName("mobile")
    @Expose
    var mobile: Any? = null
        private set

    /**
     * Gson reads this as an Int, so the JSON value must be a whole number; null or absent stays
     * null.
     */
    @SerializedName("waitingDuration")
    @Expose
    var waitingDuration: Int? = null
        private set

    @SerializedName("browser")
    @Expose
    var browser: String? = null
        private set

    /**
     * Timestamps such as this one are kept as raw strings, and no date parsing happens here.
     */
    @SerializedName("invitationAcceptedAt")
    @Expose
    var invitationAcceptedAt: String? = null
        private set

    @SerializedName("visitor_id")
    @Expose
    var visitorId: String? = null
        private set

    @SerializedName("createdAt")
    @Expose
    var createdAt: String? = null
        private set

    @SerializedName("chatDuration")
    @Expose
    var chatDuration: Int? = null
        private set

    @SerializedName("chatStartedAt")
    @Expose
    var chatStartedAt: String? = null
        private set

    @SerializedName("account_id")
    @Expose
    var accountId: Any? = null
        private set

    @SerializedName("feedback")
    @Expose
    var feedback: Any? = null
        private set

    @SerializedName("subject")
    @Expose
    var subject: Any? = null
        private set

    @SerializedName("chatEndAt")
    @Expose
    var chatEndAt: String? = null
        private set

    @SerializedName("message")
    @Expose
    var message: Any? = null
        private set

    @SerializedName("country")
    @Expose
    var country: String? = null
        private set

    @SerializedName("resolution")
    @Expose
    var resolution: String? = null
        private set

    @SerializedName("agent_name")
    @Expose
    var agentName: String? = null
        private set

    /**
     * Filled from the JSON key "_id" rather than "id".
     */
    @SerializedName("_id")
    @Expose
    var id: String? = null
        private set

    @SerializedName("email")
    @Expose
    var email: String? = null
        private set

    @SerializedName("visitor_subject")
    @Expose
    var visitorSubject: String? = null
        private set

    @SerializedName("invitedAt")
    @Expose
    var invitedAt: String? = null
        private set

    @SerializedName("domain")
    @Expose
    var domain: String? = null
        private set

    @SerializedName("name")
    @Expose
    var name: String? = null
        private set

    @SerializedName("full_url")
    @Expose
    var fullUrl: String? = null
        private set

    /**
     * Like the other Any? fields, its runtime type follows whatever JSON value arrived.
     */
    @SerializedName("comment")
    @Expose
    var comment: Any? = null
        private set
}
