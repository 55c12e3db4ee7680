/*
 * A Serializable Gson model for one chat message, with its JSON keys mapped through
 * @SerializedName. Most fields are non-null with empty-string or false defaults. Because the class
 * has a no-argument constructor, Gson builds the object with these defaults. Any key absent from
 * the JSON then keeps its default value.
 */
package com.taltadex.drdsh.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.taltadex.drdsh.model.Agent
import com.taltadex.drdsh.model.DrdshUser
import java.io.Serializable

class ChatMessage : Serializable {
    @SerializedName("gif_url")
    @Expose
    var gifUrl: String? = null

    @SerializedName("_id")
    @Expose

     var id: String? = null

    @SerializedName("is_gif")
    @Expose
     var isGif: Int? = null

    /**
     * Holds a nested Agent object parsed from the JSON value, starting as a fresh Agent rather
     * than null.
     */
    @SerializedName("agent_id")
    @Expose
     var agentId = Agent()

    @SerializedName("attachment_file")
    @Expose
     var attachmentFile = ""

    @SerializedName("company_id")
    @Expose
     var companyId = ""

    @SerializedName("createdAt")
    @Expose
     var createdAt = ""

    @SerializedName("file_size")
    @Expose
     var fileSize = ""

    @SerializedName("file_type")
    @Expose
     var fileType: String? = ""

    @SerializedName("formatted_file_size")
    @Expose
     var formattedFileSize = ""

    @SerializedName("isArchive")
    @Expose
     var isArchive = ""

    @SerializedName("isDeleted")

    @Expose
     var isDeleted = ""

    @SerializedName("is_attachment")
    @Expose
     var isAttachment = ""

    @SerializedName("message")
    @Expose
     var message = ""

    @SerializedName("send_by")
    @Expose
     var sendBy = ""

    @SerializedName("updatedAt")
    @Expose
     var updatedAt: String = ""

    @SerializedName("visitor_id")
    @Expose
     var visitorId = DrdshUser()

    @SerializedName("deliveredAt")
    @Expose
     var deliveredAt: String? = ""

    @SerializedName("readAt")
    @Expose
     var readAt: String? = ""

    var isRead = false

    var isDelivered = false

    @SerializedName("isSystem")
    @Expose
     var isSystem: Boolean = false

    @SerializedName("visitor_message_id")
    @Expose
     var visitorMessageId = ""

    @SerializedName("isWelcome")
    @Expose
    var isWelcome: Boolean = false

     /**
      * Also lacks annotations, so under such a Gson it stays an empty string.
      */
     var resolution = ""

    /**
     * Defaults to true, unlike the other flags in this class.
     */
    @SerializedName("isHTML")
    @Expose
     var isHTML: Boolean = true
}
