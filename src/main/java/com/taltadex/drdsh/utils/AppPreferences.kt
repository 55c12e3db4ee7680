/*
 * Stores the login token, agent profile, language and a cached user list in one SharedPreferences
 * file, through a singleton shared by the whole process. getInstance must run first, because every
 * other method dereferences the shared preferences and editor with !!. Objects are saved as Gson
 * JSON strings and rebuilt on read. Missing values come back as null or an empty list.
 */
package com.taltadex.drdsh.utils

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.taltadex.drdsh.R
import com.taltadex.drdsh.model.Agent
import com.taltadex.drdsh.model.DrdshUser

class AppPreferences private constructor() {
    fun saveInPreference(key: String, value: String) {
        mEditor!!.putString(key, value)
        mEditor!!.commit()

    }

    /**
     * Returns an empty string, not null, when the key was never written.
     */
    fun getFromPreference(key: String): String? {
        return mPreferences!!.getString(key, "")
    }

    fun saveInPreference(key: String, value: Boolean) {
        mEditor!!.putBoolean(key, value)
        mEditor!!.commit()

    }

    fun getBooleanFromPreference(key: String): Boolean {
        return mPreferences!!.getBoolean(key, false)
    }

    fun getStringFromPreference(key: String): String {
        return mPreferences!!.getString(key, "")!!
    }


    fun clearUserToken() {
        mEditor!!.putString(KEY_PREF_TOKEN, "")
        mEditor!!.commit()
    }

    fun saveUserToken(value: String) {
        mEditor!!.putString(KEY_PREF_TOKEN, value)
        mEditor!!.commit()
    }

    fun getUserToken(): String? {
        return mPreferences!!.getString(KEY_PREF_TOKEN, "")
    }


    /**
     * Passing null removes the key, so chatWindowActiveStatus then reads null.
     */
    fun setChatWindowActive(user_id: String?) {
        mEditor!!.putString(KEY_CHAT_WINDOW_ACTIVE, user_id)
        mEditor!!.commit()

    }

    /**
     * Uses ?. rather than !!, so before getInstance this returns null instead of throwing.
     */
    val chatWindowActiveStatus: String? get() {
        return mPreferences?.getString(KEY_CHAT_WINDOW_ACTIVE, null)
    }


    fun saveUserDetails(user: Agent) {

        val json = Gson().toJson(user)
        mEditor!!.putString(KEY_USER_JSON_DETAILS, json)
        mEditor!!.commit()

    }

    /**
     * An empty string is the default for an absent or cleared key, so both cases give null without
     * calling Gson.
     */
    val userDetails: Agent? get() {
        val userDetails = mPreferences!!.getString(KEY_USER_JSON_DETAILS, "")
        var user: Agent? = null
        if (userDetails != null && userDetails != "") {
            user = Gson().fromJson(userDetails, Agent::class.java)
        }
        return user

    }

    fun clearUserDetails() {
        // Putting null removes the key, which the userDetails getter then reads back as its empty
        // default.
        mEditor!!.putString(KEY_USER_JSON_DETAILS, null)
        mEditor!!.commit()
    }

    fun saveAppLanguage(locale: String) {
        mEditor!!.putString("curr_app_locale", locale)
        mEditor!!.commit()
    }

    fun getAppLanguage(): String? {
        return mPreferences!!.getString("curr_app_locale", "")
    }


    fun saveCurrentUsersDetails(user: ArrayList<DrdshUser>) {
        val json = Gson().toJson(user)
        mEditor!!.putString(KEY_CURRENT_USERS_JSON_DETAILS, json)
        mEditor!!.commit()

    }

    /**
     * Never returns null: a missing or empty entry gives a fresh empty list on each call.
     */
    val currentUsersDetails: ArrayList<DrdshUser> get() {
        val userDetails = mPreferences!!.getString(KEY_CURRENT_USERS_JSON_DETAILS, "")
        var user: ArrayList<DrdshUser> = ArrayList()
        if (userDetails != null && userDetails != "") {
            // TypeToken keeps DrdshUser as the element type at runtime, which a plain ArrayList
            // class would lose to erasure.
            val listType = object : TypeToken<java.util.ArrayList<DrdshUser>>() {}.type
            user = Gson().fromJson<ArrayList<DrdshUser>>(userDetails, listType)

        }

        return user

    }

    fun clearCurrentUsersDetails() {
        mEditor!!.putString(KEY_CURRENT_USERS_JSON_DETAILS, null)
        mEditor!!.commit()
    }


    companion object {
        private var mPreferences: SharedPreferences? = null
        private var mEditor: SharedPreferences.Editor? = null
        const val KEY_PREF_USER_LANGUAGE = "language"
        val KEY_FCM_TOKEN = "fcm_token"
        private const val KEY_PREF_TOKEN = "auth_token"
        private const val KEY_USER_JSON_DETAILS = "user_json"
        private const val KEY_CHAT_WINDOW_ACTIVE = "chat_window_active"
        private const val KEY_IS_FIRST_TIME_LAUNCH = "first_time_launch"
        private const val KEY_CURRENT_USERS_JSON_DETAILS = "curr_users_json"
        private const val KEY_SELECTED_COUNTRY_DATA = "selected_country_json"
        private const val KEY_COUNTRY_DATA = "country_json"

        private var mInstance: AppPreferences? = null

        /**
         * The two checks are separate, so the instance and the file are each created once and
         * later calls ignore the context.
         */
        fun getInstance(context: Context): AppPreferences {
            if (mInstance == null) {
                mInstance = AppPreferences()
            }
            if (mPreferences == null) {
                mPreferences = context.getSharedPreferences(
                    context.getString(R.string.app_name),
                    Context.MODE_PRIVATE
                )

                // This single editor is reused for every write in the class, and each write
                // commits synchronously.
                mEditor = mPreferences!!.edit()
            }
            return mInstance as AppPreferences
        }
    }
}
