package com.taltadex.drdsh.activity

import com.google.gson.reflect.TypeToken
import com.taltadex.drdsh.model.DrdshUser

internal class VisitorsListType : TypeToken<ArrayList<DrdshUser>>() {

}
