/*
 * Maps one chat message record from JSON through Gson. Each key named by @SerializedName goes onto
 * a nullable property, which stays null when the key is absent. Timestamps such as createdAt and
 * readAt are kept as raw strings, and nothing here parses them. The class can also be written with
 * Java serialization. That only works if the nested NewAgentId, VisitorId and AgentId values are
 * serializable too; otherwise writing an instance with any of them set fails.
 */
package com.taltadex.drdsh.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

class Data : Serializable
 {
 @SerializedName("agent_image")
 @Expose
 var agentImage: String? = null

 @SerializedName("_id")
 @Expose
 var id: String? = null

 @SerializedName("email")
 @Expose
 var email: String? = null

 @SerializedName("message")
 @Expose
 var message: String? = null

 // Sent as a JSON number rather than a string, so Gson fails if this key holds text that is not
 // numeric.
 @SerializedName("send_by")
 @Expose
 var sendBy: Int? = null

 @SerializedName("visitor_message_id")
 @Expose
 var visitorMessageId: String? = null

 @SerializedName("deliveredAt")
 @Expose
 var deliveredAt: String? = null

 @SerializedName("isDeleted")
 @Expose
 var isDeleted: Boolean? = null

 @SerializedName("new_agent_id")
 @Expose
 var newAgentId: NewAgentId? = null

 @SerializedName("browser")
 @Expose
 var browser: String? = null

 @SerializedName("formatted_file_size")
 @Expose
 var formattedFileSize: String? = null

 @SerializedName("createdAt")
 @Expose
 var createdAt: String? = null

 @SerializedName("updatedAt")
 @Expose
 var updatedAt: String? = null

 @SerializedName("localId")
 @Expose
 var localId: String? = null

 @SerializedName("visitor_id")
 @Expose
 var visitorId: VisitorId? = null

 @SerializedName("name")
 @Expose
 var name: String? = null

 @SerializedName("isBot")
 @Expose
 var isBot: Boolean? = null

 @SerializedName("__v")
 @Expose
 var v: Int? = null

 // Typed as Any?, so Gson picks the runtime value from the JSON itself: an object becomes a map,
 // text a String and a number a Double.
 @SerializedName("attachment_file")
 @Expose
 var attachmentFile: Any? = null

 @SerializedName("file_type")
 @Expose
 var fileType: String? = null

 @SerializedName("agent_name")
 @Expose
 var agentName: String? = null

 @SerializedName("readAt")
 @Expose
 var readAt: String? = null

 @SerializedName("gif_url")
 @Expose
 var gifUrl: String? = null

 @SerializedName("agent_id")
 @Expose
 var agentId: AgentId? = null

 @SerializedName("company_id")
 @Expose
 var companyId: String? = null

 @SerializedName("file_size")
 @Expose
 var fileSize: String? = null

 @SerializedName("new_agent_image")
 @Expose
 var newAgentImage: String? = null

 @SerializedName("new_agent_name")
 @Expose
 var newAgentName: String? = null

 // This flag and isGif arrive as numbers, not booleans, and Gson throws if either key holds true
 // or false.
 @SerializedName("is_attachment")
 @Expose
 var isAttachment: Int? = null

 @SerializedName("is_gif")
 @Expose
 var isGif: Int? = null

 @SerializedName("country")
 @Expose
 var country: String? = null

 @SerializedName("isHTML")
 @Expose
 var isHTML: Boolean? = null

 @SerializedName("isWelcome")
 @Expose
 var isWelcome: Boolean? = null

 @SerializedName("isSystem")
 @Expose
 var isSystem: Boolean? = null

 @SerializedName("isTransfer")
 @Expose
 var isTransfer: Boolean? = null

 @SerializedName("ip_address")
 @Expose
 var ip_address: String? = null
}
