/*
 * Gson fills id from the server's _id key; no other key of that object is kept.
 */
package com.taltadex.drdsh.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * The object Data holds under "agent_id"; only its id is read.
 */
class AgentId : Serializable {
    @SerializedName("_id")
    @Expose
    var id: String? = null
}
