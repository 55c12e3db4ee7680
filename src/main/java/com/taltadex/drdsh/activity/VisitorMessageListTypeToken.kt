package com.taltadex.drdsh.activity

import com.google.gson.reflect.TypeToken
import com.taltadex.drdsh.model.DrdshUser

/**
 * Subclassing keeps the ArrayList<DrdshUser> type, so Gson builds DrdshUser elements
 * rather than generic maps.
 */
class VisitorMessageListTypeToken : TypeToken<ArrayList<DrdshUser>>()
