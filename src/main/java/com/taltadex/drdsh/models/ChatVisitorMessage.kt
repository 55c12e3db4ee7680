/*
 * A Serializable Gson model for a chat message in a flatter shape than ChatMessage, with agent and
 * visitor held as plain ID strings rather than nested objects. Nearly every field is nullable and
 * starts as null. Callers must null-check any value whose key the JSON omits.
 */
package com.taltadex.drdsh.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

class ChatVisitorMessage : Serializable {
    @SerializedName("message")
    @Expose
    var message: String? = null

    @SerializedName("gif_url")
    @Expose
    var gifUrl: String? = null

    @SerializedName("send_by")
    @Expose
    var sendBy: String? = null

    @SerializedName("visitor_id")
    @Expose
    var visitorId: String? = null

    /**
     * The JSON key "company_id" maps to compStringId, not to a companyId field.
     */
    @SerializedName("company_id")
    @Expose
    var compStringId: String? = null

    @SerializedName("_id")
    @Expose
    var id: String? = null

    @SerializedName("is_attachment")
    @Expose
    var isAttachment: String? = null

    /**
     * is_gif is read as an Int, while is_attachment is read as a String.
     */
    @SerializedName("is_gif")
    @Expose
    var isGif: Int? = null

    @SerializedName("attachment_file")
    @Expose
    var attachmentFile: String? = null

    @SerializedName("file_type")
    @Expose
    var fileType: String? = null

    @SerializedName("file_size")
    @Expose
    var fileSize: String? = null

    /**
     * isDeleted is a nullable Boolean here, while ChatMessage reads the same key as a String.
     */
    @SerializedName("isDeleted")
    @Expose
    var isDeleted: Boolean? = null

    @SerializedName("createdAt")
    @Expose
    var createdAt: String? = null

    @SerializedName("isTransfer")
    @Expose
    var isTransfer: Boolean? = null

    /**
     * isSystem and isHTML are the only non-null fields, defaulting to false and true.
     */
    @SerializedName("isSystem")
    @Expose
     var isSystem: Boolean = false

    @SerializedName("isBot")
    @Expose
    var isBot: Boolean? = null

    @SerializedName("isWelcome")
    @Expose
    var isWelcome: Boolean? = null

    @SerializedName("formatted_file_size")
    @Expose
    var formattedFileSize: String? = null

    @SerializedName("readAt")
    @Expose
    var readAt: String? = null

    @SerializedName("isHTML")
    @Expose
     var isHTML: Boolean = true

    @SerializedName("deliveredAt")
    @Expose
    var deliveredAt: String? = null

    @SerializedName("agent_name")
    @Expose
    var agentName: String? = null

    @SerializedName("agent_id")
    @Expose
    var agentId: String? = null

    @SerializedName("agent_image")
    @Expose
    var agentImage: String? = null

    /**
     * Keeps agent_* and new_agent_* as separate name, id and image triples.
     */
    @SerializedName("new_agent_name")
    @Expose
    var newAgentName: String? = null

    @SerializedName("new_agent_id")
    @Expose
    var newAgentId: String? = null

    @SerializedName("new_agent_image")
    @Expose
    var newAgentImage: String? = null

    @SerializedName("visitor_message_id")
    @Expose
    var visitorMessageId: String? = null

    /**
     * Maps the JSON key "localId", which ChatMessage has no field for.
     */
    @SerializedName("localId")
    @Expose
    var localId: String? = null

}
