/*
 * Gson type token for parsing one JSON object into a CannedMessage.
 */
package com.taltadex.drdsh.activity

import com.google.gson.reflect.TypeToken
import com.taltadex.drdsh.models.CannedMessage

internal class CannedMessageTypeToken : TypeToken<CannedMessage>()
