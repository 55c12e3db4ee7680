package com.taltadex.drdsh.activity

import com.google.gson.reflect.TypeToken
import com.taltadex.drdsh.models.CannedMessage

internal class CannedMessageListType : TypeToken<ArrayList<CannedMessage>>() {

}
