/*
 * An empty Serializable class that declares no fields or behavior.
 */
package com.taltadex.drdsh.models

import java.io.Serializable

class AppSetting : Serializable
