/*
 * Carries a user name plus a country as both an integer and a name.
 */
package com.taltadex.drdsh.models

import java.io.Serializable

class NewRequest :Serializable {
    var userName = ""
    var userCountry=0
    var userCountryName=""
}
