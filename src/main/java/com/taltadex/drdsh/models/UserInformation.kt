/*
 * Serializable holder for one title and value pair, both defaulting to empty strings.
 */
package com.taltadex.drdsh.models

import java.io.Serializable

class UserInformation : Serializable {
        var title: String = ""
        var value: String = ""
}
