package com.taltadex.drdsh

import android.provider.Settings
import com.taltadex.drdsh.utils.AppPreferences
import com.taltadex.drdsh.utils.AppSession
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment

/** Gives each test a fresh device: an ANDROID_ID, and none of the last test's preferences or socket. */
abstract class AppTestBase {
    init {
        System.setProperty("drdsh.server", "http://127.0.0.1:9")
    }

    val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun freshDevice() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "test-device")
        for (name in listOf("mPreferences", "mEditor", "mInstance")) {
            AppPreferences::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
    }

    @After
    fun closeSocket() {
        AppSession.mSocket?.off()
        AppSession.mSocket?.close()
        AppSession.mSocket = null
    }
}
