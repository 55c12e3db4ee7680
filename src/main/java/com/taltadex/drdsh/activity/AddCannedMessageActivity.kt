/*
 * Lets the agent create a canned message from a title and a description and returns it to the
 * opening activity. Save runs cannedValidation, and only when that passes does it send both fields
 * with the AppSession device id and type through APIClient. If the response's "data" object parses
 * to a CannedMessage, the screen sets RESULT_OK with that message under "canned_message" and
 * finishes. Any failure while parsing is printed and the screen stays open. Back leaves without
 * setting a result.
 */
package com.taltadex.drdsh.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.taltadex.drdsh.R
import com.taltadex.drdsh.models.CannedMessage
import com.taltadex.drdsh.netUtils.APIClient
import com.taltadex.drdsh.netUtils.ApiUtils
import com.taltadex.drdsh.netUtils.RetrofitResponse
import com.taltadex.drdsh.utils.AppSession
import com.taltadex.drdsh.utils.RegExp
import org.json.JSONObject

class AddCannedMessageActivity : LocalizeDarkUtility(), View.OnClickListener {

    /**
     * Kept as a field so the anonymous RetrofitResponse can pass the activity, since `this` inside
     * the callback is the callback object.
     */
    private val currActivity: Activity = this
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_canned_message)
        findViewById<TextView>(R.id.tvTitle).text = getString(R.string.add_canned_message)
        setListner()
    }

    companion object {
        /**
         * The caller gets requestCode back in onActivityResult, with the new message under the
         * "canned_message" extra.
         */
        fun open(currActivity: Activity, requestCode: Int) {
            val intent = Intent(currActivity, AddCannedMessageActivity::class.java)
            currActivity.startActivityForResult(intent, requestCode)
        }
    }

    private fun setListner() {
        findViewById<ImageView>(R.id.btnBack).setOnClickListener(this)
        findViewById<TextView>(R.id.btnSave).setOnClickListener(this)

    }

    override fun onClick(p0: View?) {
        when (p0?.id) {
            R.id.btnBack -> onBackPressed()
            R.id.btnSave -> {
                if (cannedValidation()) addCannedMessageService()
            }
        }
    }

    private fun addCannedMessageService() {
        val client = APIClient.client
        // The fields are sent as typed. Only cannedValidation trims them, so a title of " Hi " is
        // sent with its spaces.
        val call = client.addCannedMessage(
            ApiUtils.addCannedMessage(
                findViewById<EditText>(R.id.edtTitle).text.toString(), findViewById<EditText>(R.id.edtDescription).text.toString(),
                AppSession.deviceId,
                AppSession.deviceType
            )
        )
        APIClient.getResponse(call, currActivity, null, true, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (response != null) {
                    try {
                        val jObj = JSONObject(response)
                        // If "data" is missing or is not an object, getJSONObject throws and
                        // control goes to the catch, so no result is set.
                        val dataObject = jObj.getJSONObject("data")
                        if (dataObject != null) {
                            val cannedMessageDetails =
                                Gson().fromJson<CannedMessage>(
                                    dataObject.toString(),
                                    object : TypeToken<CannedMessage>() {

                                    }.type
                                )
                            if (cannedMessageDetails != null) {
                                val data = Intent()
                                data.putExtra("canned_message", cannedMessageDetails)
                                // The result is set before finish so that it reaches the caller.
                                setResult(Activity.RESULT_OK, data)
                                finish()
                                findViewById<EditText>(R.id.edtTitle).setText("")
                                findViewById<EditText>(R.id.edtDescription).setText("")
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }


    /**
     * Both error labels are hidden first, then at most one is shown. The title is checked before
     * the description, so when RegExp.chkEmpty flags both, only the title error appears and false
     * is returned.
     */
    private fun cannedValidation(): Boolean {
        var msg = true
        val userName = findViewById<EditText>(R.id.edtTitle).text.toString().trim()
        val userDesc = findViewById<EditText>(R.id.edtDescription).text.toString().trim()

        // Clears errors left over from an earlier Save attempt.
        findViewById<TextView>(R.id.tvTittleErr).visibility = View.GONE
        findViewById<TextView>(R.id.tvDescErr).visibility = View.GONE
        if (RegExp.chkEmpty(userName)) {
            msg = false
            findViewById<TextView>(R.id.tvTittleErr).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvTittleErr).text = getString(R.string.cant_be_empty)
        } else if (RegExp.chkEmpty(userDesc)) {
            msg = false
            findViewById<TextView>(R.id.tvDescErr).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvDescErr).text = getString(R.string.cant_be_empty)
        } else {
            msg = true
            findViewById<TextView>(R.id.tvTittleErr).visibility = View.GONE
            findViewById<TextView>(R.id.tvDescErr).visibility = View.GONE
        }
        return msg
    }
}
