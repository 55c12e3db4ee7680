package com.taltadex.drdsh.activity

import com.google.gson.reflect.TypeToken
import com.taltadex.drdsh.models.VisitorApiModel

/**
 * Subclassing keeps the ArrayList<VisitorApiModel> type, so Gson builds VisitorApiModel elements
 * rather than generic maps.
 */
class VisitorMessageListTypeToken : TypeToken<ArrayList<VisitorApiModel>>()
