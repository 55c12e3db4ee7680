/*
 * Holds a text and two integers, image and agentStatus, that all default to zero.
 */
package com.taltadex.drdsh.models

import java.io.Serializable

class Status: Serializable {

    var text: String = ""
    var image: Int = 0
    var agentStatus: Int = 0

}
