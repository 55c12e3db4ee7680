/*
 * Maps one agent record from JSON via Gson, holding every field as a string that defaults to
 * empty.
 */
package com.taltadex.drdsh.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

class TransferAgents : Serializable{
    @SerializedName("socketId")
    @Expose
    var socketId = ""

    @SerializedName("id")
    @Expose
    var id = ""

    @SerializedName("account_id")
    @Expose
    var accountId = ""

    @SerializedName("company_id")
    @Expose
    var companyId = ""

    @SerializedName("image")
    @Expose
    var image = ""

    @SerializedName("name")
    @Expose
    var name = ""

    @SerializedName("agent_status")
    @Expose
    var agentStatus = ""

    @SerializedName("account_type")
    @Expose
    var accountType = ""

    /**
     * Filled from the "auto_accept" key, even though the property is named autoConnect.
     */
    @SerializedName("auto_accept")
    @Expose
    var autoConnect = ""

    /**
     * Gson's string adapter turns a JSON number or boolean into its text, so a value of 5 arrives
     * here as "5".
     */
    @SerializedName("max_number_of_chats")
    @Expose
    var maxNumberOfChats = ""
}
