/*
 * Drives the login and home screens through Robolectric to check that switching language stores
 * the new code in AppPreferences under KEY_PREF_USER_LANGUAGE and that the next screen shows its
 * labels in that language. Each test reads the start language from a fresh activity and clicks the
 * switch control. It then checks the stored code and builds a new activity from the intent the old
 * one started, so the relaunch path is what gets checked rather than the old instance.
 */
package com.taltadex.drdsh

import android.view.View
import android.widget.TextView
import com.taltadex.drdsh.activity.HomeActivity
import com.taltadex.drdsh.activity.LoginActivity
import com.taltadex.drdsh.utils.AppPreferences
import com.taltadex.drdsh.utils.Constants
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** Switching between Arabic (the start language) and English. */
@RunWith(RobolectricTestRunner::class)
class LanguageTest : AppTestBase() {

    @Test
    fun loginSwitchSavesTheChoiceAndReopensInThatLanguage() {
        val arabic = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // A fresh app starts in Arabic, so before any switch the login button shows the Arabic
        // label.
        assertEquals("تسجيل الدخول", arabic.findViewById<TextView>(R.id.btnLogin).text)
        // the row reads the other language alone, so any tap on it switches
        assertEquals(listOf("English", "", ""), listOf(R.id.tvLang, R.id.btnArabic, R.id.btnEnglish).map { arabic.findViewById<TextView>(it).text.toString() })
        arabic.findViewById<View>(R.id.llLanguageSwitch).performClick()
        assertEquals("en", AppPreferences.getInstance(app).getFromPreference(Constants.KEY_PREF_USER_LANGUAGE))
        // The English screen is built from the intent the Arabic one started, so its language can
        // only come from the preference read at startup.
        val english = Robolectric.buildActivity(LoginActivity::class.java, nextStarted(arabic, LoginActivity::class.java)).setup().get()
        assertEquals("Log in", english.findViewById<TextView>(R.id.btnLogin).text)
        // and back
        english.findViewById<View>(R.id.llLanguageSwitch).performClick()
        assertEquals("ar", AppPreferences.getInstance(app).getFromPreference(Constants.KEY_PREF_USER_LANGUAGE))
    }

    @Test
    fun drawerLanguageEntrySwitchesHome() {
        loggedIn()
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        assertEquals("المحادثات", home.findViewById<TextView>(R.id.tvTitle).text)
        home.findViewById<View>(R.id.ivHomeMenu).performClick()
        // The drawer opens as a dialog, so its language entry is reached through the latest dialog
        // rather than through the home layout.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.llLanguage).performClick()
        assertEquals("en", AppPreferences.getInstance(app).getFromPreference(Constants.KEY_PREF_USER_LANGUAGE))
        val again = Robolectric.buildActivity(HomeActivity::class.java, nextStarted(home, HomeActivity::class.java)).setup().get()
        assertEquals("Conversations", again.findViewById<TextView>(R.id.tvTitle).text)
    }
}
