/*
 * An empty Serializable class that declares no fields or methods.
 */
package com.taltadex.drdsh.models

import java.io.Serializable

class City : Serializable {

}
