/*
 * Wraps the single "_id" string of the nested visitor object in DrdshUser, empty by default.
 */
package com.taltadex.drdsh.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.io.Serializable

class OffilineVisitorMOdel : Serializable{

    @SerializedName("_id")
    @Expose
     var _id:String = ""

}
