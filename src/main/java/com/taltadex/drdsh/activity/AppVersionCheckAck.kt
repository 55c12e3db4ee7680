/*
 * Socket.IO acknowledgement that, on the UI thread, reads args[1] as a JSON array of
 * attribute/value records, finds the "androidAgentAppVersion" entry and asks HomeActivity to show
 * an update dialog when its value, read as a decimal, is above the built-in version.
 */
package com.taltadex.drdsh.activity

import com.github.nkzawa.socketio.client.Ack
import org.json.JSONArray
import org.json.JSONException

class AppVersionCheckAck(private val activity: HomeActivity): Ack {
    override fun call(vararg args: Any?) {
        activity.currActivity.runOnUiThread {

            // At least two arguments are needed: args[0] is only checked for null, and the payload
            // is args[1].
            if (args.size > 1) {
                val response = args[0]?.toString()

                if (response != null) {
                    try {
                        val myResponse = args[1].toString()
                        val jsonObject = JSONArray(myResponse)
                        // Versions compare as doubles, so a stored value of "1.5" (1.5 > 1.41)
                        // shows the dialog while "1.40" does not.
                        val version = "1.41".toDouble()

                        for (i in 0 until jsonObject.length()) {
                            // An element that is not an object or has no "attribute" key throws
                            // JSONException, which ends the whole scan in the catch below.
                            if (jsonObject.getJSONObject(i).getString("attribute") == "androidAgentAppVersion") {
                                val currentVersion = jsonObject.optJSONObject(i).optString("value")
                                // A value that is no decimal, such as "1.2.3" or "", offers nothing.
                                val newVer = currentVersion.toDoubleOrNull() ?: continue

                                // Each matching entry with a higher value calls updateAppDialog,
                                // so repeated entries call it repeatedly.
                                if (version < newVer) {
                                    activity.updateAppDialog(currentVersion)
                                }
                            }
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }
}
