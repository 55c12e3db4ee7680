/*
 * Serializable holder pairing a DrdshUser, which must be assigned before it is read, with name and
 * count text.
 */
package com.taltadex.drdsh.models

import com.taltadex.drdsh.model.DrdshUser
import java.io.Serializable

class UserWaitingOnline : Serializable {
    lateinit var user: DrdshUser
    var userName: String = ""
    var pendingMessageCount: String = ""
}
