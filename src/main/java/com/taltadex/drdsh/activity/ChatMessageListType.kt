/*
 * TypeToken subclass that carries the full generic type ArrayList<ChatMessage> so Gson can parse
 * chat history.
 */
package com.taltadex.drdsh.activity

import com.google.gson.reflect.TypeToken
import com.taltadex.drdsh.models.ChatMessage

class ChatMessageListType :TypeToken<ArrayList<ChatMessage>>() {}
