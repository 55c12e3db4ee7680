/*
 * Subclassing TypeToken keeps ChatMessage as a runtime type that Gson can parse into.
 */
package com.taltadex.drdsh.activity

import com.google.gson.reflect.TypeToken
import com.taltadex.drdsh.models.ChatMessage

class AgentSendFileMessageType : TypeToken<ChatMessage>() {}
