/*
 * Gson type token that lets a JSON array be parsed into an ArrayList of CannedMessage.
 */
package com.taltadex.drdsh.activity

import com.google.gson.reflect.TypeToken
import com.taltadex.drdsh.models.CannedMessage

import java.util.ArrayList

internal class CannedMessageListTypeToken : TypeToken<ArrayList<CannedMessage>>()
