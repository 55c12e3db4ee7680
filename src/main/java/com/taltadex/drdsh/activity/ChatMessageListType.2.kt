package com.taltadex.drdsh.activity

import com.google.gson.reflect.TypeToken
import com.taltadex.drdsh.models.ChatMessage

internal class ChatMessageListType : TypeToken<ArrayList<ChatMessage>>() {

}
