/*
 * Holds one agent record parsed by Gson, with each field bound to a JSON key through
 * @SerializedName. Every property is nullable and starts as null, so a key that is missing from
 * the payload stays null instead of becoming zero or empty. @Expose only has an effect when the
 * Gson instance excludes unannotated fields. Serializable lets whole instances go through Java
 * serialization.
 */
package com.taltadex.drdsh.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.io.Serializable

class Agent : Serializable {
    @SerializedName("_id")
    @Expose
    var id: String? = null
    @SerializedName("name")
    @Expose
    var name: String? = null
    /**
     * Typed as Any?, so Gson fills it with whatever the JSON holds: a string, a number as Double,
     * an object as LinkedTreeMap, or null.
     */
    @SerializedName("image")
    @Expose
    var image: Any? = null
    @SerializedName("mobile")
    @Expose
    var mobile: String? = null
    @SerializedName("dial_code")
    @Expose
    var dialCode: String? = null
    @SerializedName("greeting_message")
    @Expose
    var greetingMessage: String? = null
    @SerializedName("invitation_waiting_time")
    @Expose
    var invitationWaitingTime: Int? = null
    @SerializedName("chat_request_notification_repeat")
    @Expose
    var chatRequestNotificationRepeat: Int? = null
    @SerializedName("chat_request_notification_interval")
    @Expose
    var chatRequestNotificationInterval: Int? = null
    /**
     * These Int? flags keep a missing key separate from 0, so any reader must handle null.
     */
    @SerializedName("disable_notification_message")
    @Expose
    var disableNotificationMessage: Int? = null
    @SerializedName("disable_audio_alert")
    @Expose
    var disableAudioAlert: Int? = null
    @SerializedName("max_number_of_chats")
    @Expose
    var maxNumberOfChats: Int? = null
    @SerializedName("communication_email")
    @Expose
    var communicationEmail: String? = null
    @SerializedName("agent_status")
    @Expose
    var agentStatus: Int? = null
    @SerializedName("username")
    @Expose
    var username: String? = null
    @SerializedName("email")
    @Expose
    var email: String? = null
    @SerializedName("account_type")
    @Expose
    var accountType: Int? = null
    @SerializedName("auto_accept")
    @Expose
    var autoAccept: Int? = null
    @SerializedName("account_id")
    @Expose
    var accountId: String? = null
    @SerializedName("company_name")
    @Expose
    var companyName: String? = null
    @SerializedName("company_id")
    @Expose
    var companyId: String? = null
    @SerializedName("createdAt")
    @Expose
    var createdAt: String? = null
    @SerializedName("updatedAt")
    @Expose
    var updatedAt: String? = null
    @SerializedName("__v")
    @Expose
    var v: Int? = null

}
