/*
 * Declares an empty serializable class with no properties or methods.
 */
package com.taltadex.drdsh.models

import java.io.Serializable

class User : Serializable
