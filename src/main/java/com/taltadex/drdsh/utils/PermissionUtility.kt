/*
 * Checks the camera permission and whichever image-reading permission the device's SDK uses. It
 * requests only those still missing, under the caller's request code.
 */
package com.taltadex.drdsh.utils

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

/**
 * Runtime permissions for taking and picking photos. Returns true when they are granted; else it
 * asks for them and returns false.
 */
class PermissionUtility {
    companion object {
        fun checkCameraPermission(activity: Activity, requestCode: Int, fragment: Fragment?): Boolean {
            // From API 33, reading images needs READ_MEDIA_IMAGES; older devices use
            // READ_EXTERNAL_STORAGE.
            val images = if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_IMAGES else Manifest.permission.READ_EXTERNAL_STORAGE
            val missing = arrayOf(Manifest.permission.CAMERA, images).filter {
                ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
            }
            if (missing.isEmpty()) return true
            // With a fragment, the request goes through it, so the answer reaches that fragment's
            // onRequestPermissionsResult and not the activity's.
            if (fragment != null) fragment.requestPermissions(missing.toTypedArray(), requestCode)
            else ActivityCompat.requestPermissions(activity, missing.toTypedArray(), requestCode)
            return false
        }
    }
}
