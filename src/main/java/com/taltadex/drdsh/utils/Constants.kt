/*
 * Aliases of the AppPreferences keys, so a screen reads and writes the same stored values.
 */
package com.taltadex.drdsh.utils

/**
 * Preference keys shared by the screens; the same keys AppPreferences stores under.
 */
class Constants {
    companion object {
        const val KEY_PREF_USER_LANGUAGE = AppPreferences.KEY_PREF_USER_LANGUAGE
        val KEY_FCM_TOKEN = AppPreferences.KEY_FCM_TOKEN
    }
}
