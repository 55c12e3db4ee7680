/*
 * Shows and edits an agent's chat settings. At creation it reads the stored agent from
 * preferences, asks the server for the current settings, and fills the email, greeting, interval,
 * repeat and two checkbox fields from the reply. Tapping the interval or repeat row opens a bottom
 * dialog of choices, and setValue writes the picked label back and closes that dialog. OK
 * validates the form, turns the display labels back into numeric strings and sends them. On a
 * reply it updates the cached agent, saves it and finishes the activity.
 */
package com.taltadex.drdsh.fragments

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.taltadex.drdsh.R
import com.taltadex.drdsh.adapter.StringAdapter
import com.taltadex.drdsh.content.DummyContent
import com.taltadex.drdsh.model.Agent
import com.taltadex.drdsh.netUtils.APIClient
import com.taltadex.drdsh.netUtils.ApiUtils
import com.taltadex.drdsh.netUtils.RetrofitResponse
import com.taltadex.drdsh.utils.AppPreferences
import com.taltadex.drdsh.utils.AppSession
import com.taltadex.drdsh.utils.RegExp
import kotlinx.android.synthetic.main.dialog_layout.view.*
import kotlinx.android.synthetic.main.fragment_general.*
import kotlinx.android.synthetic.main.fragment_general.view.*
import org.json.JSONObject
import java.util.ArrayList

/**
 * The fragment is its own click listener for its rows and buttons. Views are reached through
 * rootView or synthetic lookups, so any method touching views only works after onCreateView has
 * run.
 */
class GeneralFragment : Fragment(),View.OnClickListener {

    private lateinit var rootView: View
    private lateinit var currActivity: Activity
    private lateinit var dialog: Dialog

    /**
     * Replaced by the server copy when settings load, then changed and saved after a successful
     * update. Its invitationWaitingTime and autoAccept are sent back unchanged.
     */
    private lateinit var agent: Agent

    private var notificationInteraval = 0;
    private var notificationRepeatInteraval = 0;

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_general, container, false)
        // Throws if the fragment is not attached, which onCreateView normally is.
        currActivity = activity!!
        // Throws if no agent was saved. The form fields keep their layout defaults until the
        // server reply calls setData.
        agent = AppPreferences.getInstance(currActivity).userDetails!!
        // The request starts before listeners are set. Its callback touches rootView, which is
        // already assigned at this point.
        getAgentSettings()
        setListeners()
        return rootView
    }

    private fun getAgentSettings() {
        val call = APIClient.client.getAgentSetting(
            ApiUtils.agentSetting(AppSession.deviceId, AppSession.deviceType)
        )
        // The reply arrives as raw text, and a null reply is ignored, leaving the form as it is.
        APIClient.getResponse(call, currActivity, null, true, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (response != null) {
                    try {
                        // Expects a top-level "data" object. If it is missing, a JSONException is
                        // caught below and both agent and fields stay unchanged.
                        val obj = JSONObject(response)
                        val data =
                            Gson().fromJson<Agent>(
                                obj.getJSONObject("data").toString(),
                                object : TypeToken<Agent>() {}.type
                            )
                        // Only a non-null parse replaces the agent and refreshes the fields.
                        if (data != null) {
                            agent = data
                            setData()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }

    private fun settingService() {
        // These fields hold display labels, for example "5 " plus the seconds string, and are
        // converted to numbers below.
        var notificationInterval = rootView.tvTimeInterval.text.toString()
        var notificationRepeatInterval = rootView.tvRequestStatus.text.toString()
        var disableAudioAlert = 0
        var disableNotification = 0
        // Checked boxes become the flag 1 and unchecked ones stay 0.
        if (cbDisableAudioAlert.isChecked) disableAudioAlert = 1
        if (cbDisableNotification.isChecked) disableNotification = 1

        // Strips the unit label, so "15 " plus the seconds string becomes "15". Only 2, 5, 15, 20
        // and 25 are matched; any other text is passed on unchanged.
        when (notificationInterval) {
            "2 " + getString(R.string.second) -> notificationInterval = "2"
            "5 " + getString(R.string.second) -> notificationInterval = "5"
            "15" + " " + getString(R.string.second) -> notificationInterval = "15"
            "20" + " " + getString(R.string.second) -> notificationInterval = "20"
            "25" + " " + getString(R.string.second) -> notificationInterval = "25"
        }
        // The inverse of getNotificationInterval. For example, the label for twice becomes "2",
        // and text that matches no label is left as it is.
        when (notificationRepeatInterval) {
            currActivity.getString(R.string.always) -> notificationRepeatInterval = "0"
            currActivity.getString(R.string.once) -> notificationRepeatInterval = "1"
            currActivity.getString(R.string.twice) -> notificationRepeatInterval = "2"
            currActivity.getString(R.string.three_times) -> notificationRepeatInterval = "3"
            currActivity.getString(R.string.four_times) -> notificationRepeatInterval = "4"
        }
        // Email and message are sent as typed, because trimming happens only inside validation.
        val call = APIClient.client.updateAgentSetting(
            ApiUtils.updateSetting(
                edtAgentEmail.text.toString(),
                edtDefaultMessage.text.toString(),
                disableAudioAlert.toString(),
                disableNotification.toString(),
                notificationInterval,
                notificationRepeatInterval,
                agent.invitationWaitingTime.toString(),
                agent.autoAccept.toString(),
                AppSession.deviceId,
                AppSession.deviceType
            )
        )
        APIClient.getResponse(
            call,
            currActivity,
            null,
            true,
            object : RetrofitResponse {
                override fun onResponse(response: String?) {
                    if (response != null) {
                        try {
                            // Parsing acts as a check: text that is not a JSON object throws here
                            // and skips the cache update and finish below.
                            val obj = JSONObject(response)
                            agent.email = edtAgentEmail.text.toString()
                            agent.greetingMessage = edtDefaultMessage.text.toString()
                            agent.disableAudioAlert = disableAudioAlert
                            agent.disableNotificationMessage = disableNotification
                            // If a label above was left unconverted, toInt throws here, and the
                            // catch then skips both saving and finishing.
                            agent.chatRequestNotificationInterval = notificationInterval.toInt()
                            agent.chatRequestNotificationRepeat = notificationRepeatInterval.toInt()
                            // Saving lets later reads of userDetails see the new settings.
                            AppPreferences.getInstance(currActivity).saveUserDetails(agent)
                            Toast.makeText(
                                context,
                                getString(R.string.setting_updated),
                                Toast.LENGTH_SHORT
                            ).show()
                            // Closes the whole host activity, not only this fragment.
                            currActivity.finish()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }
        )
    }

    private fun setListeners() {
        rootView.rlNotificationInterval.setOnClickListener(this)
        rootView.rlNotificationRepeatInterval.setOnClickListener(this)
        rootView.btnOk.setOnClickListener(this)
        rootView.btnCancel.setOnClickListener(this)
    }

    private fun setData() {
        rootView.edtAgentEmail.setText(agent.email)
        rootView.edtDefaultMessage.setText(agent.greetingMessage)
        // Builds the same "N " plus seconds format that settingService parses back. For example, 5
        // shows as "5 " followed by the seconds string.
        rootView.tvTimeInterval.setText(
            agent.chatRequestNotificationInterval.toString() + " " +
                    currActivity.resources.getString(R.string.second)
        )
        // Turns the repeat code into its label; any unknown code shows as always.
        rootView.tvRequestStatus.setText(getNotificationInterval(agent.chatRequestNotificationRepeat.toString()))
        // The box is checked when the flag is null or any non-zero value; only 0 leaves it
        // unchecked.
        rootView.cbDisableAudioAlert.isChecked =
            agent.disableAudioAlert == null || agent.disableAudioAlert != 0
        rootView.cbDisableNotification.isChecked =
            agent.disableNotificationMessage == null || agent.disableNotificationMessage != 0
    }

    /**
     * Maps the codes "0" to "4" to labels. Null or any other string falls through to the always
     * label, which settingService later sends back as "0".
     */
    private fun getNotificationInterval(s: String?): String {
        when (s) {
            "0" -> return currActivity.getString(R.string.always)
            "1" -> return currActivity.getString(R.string.once)
            "2" -> return currActivity.getString(R.string.twice)
            "3" -> return currActivity.getString(R.string.three_times)
            "4" -> return currActivity.getString(R.string.four_times)
            else -> return currActivity.getString(R.string.always)
        }
    }

    override fun onClick(v: View?) {
        // Ids not listed here are ignored.
        when (v!!.id) {
            R.id.rlNotificationInterval -> openNotificationIntervalDialog("notification_interval")
            R.id.rlNotificationRepeatInterval -> openNotificationIntervalDialog("notification_interval_repeat")
            // The request is sent only when validation passes.
            R.id.btnOk -> if (validateSettingForm()) settingService()
            R.id.btnCancel -> currActivity.finish()
        }
    }

    /**
     * Both error labels are hidden first so stale errors clear. Email is checked before the
     * message, so only the first empty field shows an error.
     */
    private fun validateSettingForm(): Boolean {
        var valid = false
        val emailText = rootView.edtAgentEmail.text.toString().trim()
        val displayMsgText = rootView.edtDefaultMessage.text.toString().trim()
        rootView.tvAgentEmailErr.visibility = View.GONE
        rootView.tvDefaultMsgErr.visibility = View.GONE
        // Emptiness is judged by RegExp.chkEmpty on the trimmed text.
        if (RegExp.chkEmpty(emailText)) {
            rootView.tvAgentEmailErr.visibility = View.VISIBLE
            rootView.tvAgentEmailErr.text = getString(R.string.cant_be_empty)
        } else if (RegExp.chkEmpty(displayMsgText)) {
            rootView.tvDefaultMsgErr.visibility = View.VISIBLE
            rootView.tvDefaultMsgErr.text = getString(R.string.cant_be_empty)
        } else {
            rootView.tvAgentEmailErr.visibility = View.GONE
            rootView.tvDefaultMsgErr.visibility = View.GONE
            valid = true
        }
        return valid
    }

    private fun openNotificationIntervalDialog(title: String) {
        // Each open builds a new Dialog and overwrites this field, so setValue dismisses the most
        // recent one.
        dialog = Dialog(currActivity, R.style.BottomDialog)
        val dialogView = currActivity.layoutInflater.inflate(R.layout.dialog_layout, null)

        dialog.setContentView(dialogView)
        dialog.setCancelable(true)

        val strArr = ArrayList<String>()

        // The key picks both the list and the heading. An unknown key leaves the list empty and
        // the heading as the layout defines it.
        when (title) {
            "notification_interval" -> {
                strArr.clear()
                strArr.addAll(DummyContent.chatRequestNotificationInterval())
                dialogView.findViewById<TextView>(R.id.tvDialogTittle).text =
                    getString(R.string.title_notification_interval)
            }
            "notification_interval_repeat" -> {
                strArr.clear()
                strArr.addAll(DummyContent.chatRequestNotificationRepeat())
                dialogView.findViewById<TextView>(R.id.tvDialogTittle).text =
                    getString(R.string.notification_repeat_interval)
            }
        }
        val layoutManager = LinearLayoutManager(currActivity)
        dialogView.rvDialog.layoutManager = layoutManager
        // The adapter gets the key and this fragment, and the key must match the cases in
        // setValue.
        val notificationIntervalAdapter =
            StringAdapter(currActivity, strArr, title, this)
        dialogView.rvDialog.adapter = notificationIntervalAdapter

        dialogView.ivCancel.setOnClickListener {
            dialog.dismiss()
        }

        val window = dialog.window

        // Full width, bottom gravity and a transparent background make it sit as a sheet along the
        // bottom of the screen.
        window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        window.setGravity(Gravity.BOTTOM)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()

    }

    /**
     * Public entry for a picked choice. Calling it before any dialog has opened throws because
     * dialog is lateinit. An unrecognised type changes nothing and leaves the dialog open.
     */
    fun setValue(string: String, type: String) {
        when (type) {
            "notification_interval" -> {
                rootView.tvTimeInterval.text = string
                dialog.dismiss()
            }
            "notification_interval_repeat" -> {
                rootView.tvRequestStatus.text = string
                dialog.dismiss()
            }
        }
    }

}
