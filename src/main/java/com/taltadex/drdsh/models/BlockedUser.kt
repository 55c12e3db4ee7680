/*
 * A Serializable record for one blocked entry, with each property filled by Gson from the JSON key
 * named in its @SerializedName.
 */
package com.taltadex.drdsh.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

class BlockedUser : Serializable {
    @SerializedName("ip_address")
    @Expose
    var ipAddress: String = ""

    /**
     * Maps the JSON key "_id"; every field here defaults to an empty string, not null.
     */
    @SerializedName("_id")
    @Expose
    var id: String = ""

    @SerializedName("createdAt")
    @Expose
    var createdAt: String = ""

    @SerializedName("comment")
    @Expose
    var comment: String = ""

    @SerializedName("company_id")
    @Expose
    var companyId: String = ""

    @SerializedName("agent_id")
    @Expose
    var agentId: String = ""
}
