/*
 * Lets the signed-in agent view and change whether chat invitations are auto-accepted, and the
 * waiting time that goes with it. When the view is created, the fragment loads the cached agent
 * from preferences, then asks the server for the current settings and fills the checkbox and time
 * field from the reply. Pressing OK sends every setting back, taking the fields this screen does
 * not edit from the loaded agent. On any non-null reply that parses as JSON, it stores the updated
 * agent locally and closes the activity. The edit icon toggles whether the time field accepts
 * input, and Cancel closes without saving.
 */
package com.taltadex.drdsh.fragments

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.taltadex.drdsh.R
import com.taltadex.drdsh.model.Agent
import com.taltadex.drdsh.netUtils.APIClient
import com.taltadex.drdsh.netUtils.ApiUtils
import com.taltadex.drdsh.netUtils.RetrofitResponse
import com.taltadex.drdsh.utils.AppPreferences
import com.taltadex.drdsh.utils.AppSession
import org.json.JSONObject

class AutoAcceptFragment : Fragment(), View.OnClickListener {
    private lateinit var rootView: View
    private lateinit var agent: Agent
    /**
     * Tracks whether the time field is editable; only the edit icon flips it, and the field's
     * enabled state is set to match each time.
     */
    private var isEnabled = false
    private lateinit var currActivity: Activity


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_auto_accept, container, false)
        currActivity = requireActivity()
        // The cached agent stands in until the server reply arrives; the !! throws if no user
        // details were saved, so this screen needs a signed-in agent.
        agent = AppPreferences.getInstance(currActivity).userDetails!!
        getAgentSettings()
        setListeners()
        return rootView
    }



    private fun setListeners() {
        rootView.findViewById<TextView>(R.id.btnCancel).setOnClickListener(this)
        rootView.findViewById<TextView>(R.id.btnOk).setOnClickListener(this)
        rootView.findViewById<ImageView>(R.id.ivEdit).setOnClickListener(this)
    }



    private fun getAgentSettings() {
        val call =
            APIClient.client.getAgentSetting(
                ApiUtils.agentSetting(
                    AppSession.deviceId,
                    AppSession.deviceType
                )
            )
        // The cached agent is replaced only when the reply has a "data" object that Gson maps to a
        // non-null Agent. A missing key or invalid JSON is caught and logged, setData is never
        // called, and the fields keep their layout defaults.
        APIClient.getResponse(call, currActivity, null, true, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (response != null) {
                    try {
                        val responseObj = JSONObject(response)
                        val data = responseObj.getJSONObject("data")
                        val agent = Gson().fromJson<Agent>(
                            data.toString(),
                            object : TypeToken<Agent>() {}.type
                        )
                        if (agent != null) {
                            this@AutoAcceptFragment.agent = agent
                            setData()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }

    private fun setData() {
        rootView.findViewById<EditText>(R.id.edtAutoAcceptTime).setText(agent.invitationWaitingTime.toString())
        // A missing autoAccept counts as on, so only an explicit 0 leaves the box unchecked: null
        // → checked, 1 → checked, 0 → unchecked.
        rootView.findViewById<CheckBox>(R.id.cbAutoAccept).isChecked=agent.autoAccept==null || agent.autoAccept!=0
    }

    private fun settingService() {
        val autoAccept = if (rootView.findViewById<CheckBox>(R.id.cbAutoAccept).isChecked) 1 else 0
        // Every setting except the two edited here is resent from agent as loaded, so the request
        // writes those values back unchanged. The !! on email and greetingMessage throws before
        // any request is made if either is null.
        val call =
            APIClient.client.updateAgentSetting(
                ApiUtils.updateSetting(
                    agent.email!!,
                    agent.greetingMessage!!,
                    agent.disableAudioAlert.toString(),
                    agent.disableNotificationMessage.toString(),
                    agent.chatRequestNotificationInterval.toString(),
                    agent.chatRequestNotificationRepeat.toString(),
                    rootView.findViewById<EditText>(R.id.edtAutoAcceptTime).text.toString(),
                    autoAccept.toString(),
                    AppSession.deviceId,
                    AppSession.deviceType
                )
            )

        APIClient.getResponse(call, currActivity, null, true, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (response != null) {
                    try {
                        // Parsing only checks that the response is valid JSON
                        JSONObject(response)
                        // toInt throws for text that is not a whole number within Int range, for
                        // example "abc". The catch then skips the local save, the toast and the
                        // finish.
                        agent.invitationWaitingTime= rootView.findViewById<EditText>(R.id.edtAutoAcceptTime).text.toString().toInt()
                        // Uses the value read from the checkbox when OK was pressed, not its state
                        // when the reply arrives.
                        agent.autoAccept=autoAccept
                        AppPreferences.getInstance(currActivity).saveUserDetails(this@AutoAcceptFragment.agent)
                        Toast.makeText(currActivity,getString(R.string.setting_updated), Toast.LENGTH_SHORT).show()
                        currActivity.finish()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }


    override fun onClick(v: View?) {
        when(v!!.id){
            R.id.btnOk->{
                // Only blank input is rejected here; whether the text is a number is first checked
                // when it is parsed after the server replies.
                if(requireView().findViewById<EditText>(R.id.edtAutoAcceptTime).text.toString().isNotBlank())
                    settingService()
                else
                    Toast.makeText(currActivity,getString(R.string.enter_auto_accept_time),Toast.LENGTH_SHORT).show()
            }
            R.id.ivEdit->{
                // Each tap switches between editable and locked, and focus moves to the field only
                // when unlocking.
                if(!isEnabled) {
                    isEnabled=true
                    rootView.findViewById<EditText>(R.id.edtAutoAcceptTime).isEnabled = true
                    rootView.findViewById<EditText>(R.id.edtAutoAcceptTime).requestFocus()

                }else{
                    isEnabled=false
                    rootView.findViewById<EditText>(R.id.edtAutoAcceptTime).isEnabled = false

                }
            }
            R.id.btnCancel->{
                currActivity.finish()
            }
        }
    }
}
