package com.taltadex.drdsh.activity

import android.app.Dialog

/**
 * What LoadHistoryAck works on: the chat screen whose list it fills and the loading dialog it
 * closes.
 */
class LoadHistoryOfUserListener(val activity: ChatActivity, val dialog: Dialog)
