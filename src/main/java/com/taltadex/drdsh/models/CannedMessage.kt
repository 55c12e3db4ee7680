/*
 * A Serializable Gson model holding a title, description and "_id", each starting as an empty
 * string.
 */
package com.taltadex.drdsh.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

class CannedMessage : Serializable {
    @SerializedName("title")
    @Expose
    var title: String = ""

    @SerializedName("description")
    @Expose
    var description: String = ""

    @SerializedName("_id")
    @Expose
    var id: String = ""

}
