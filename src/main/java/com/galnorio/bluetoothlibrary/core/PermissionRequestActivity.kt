package com.galnorio.bluetoothlibrary.core

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle

/**
 * Asks the system for the given permissions and tells the caller whether every one was granted.
 * It shows nothing of its own: its manifest entry gives it a translucent theme.
 */
class PermissionRequestActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated activity skips this, so the pending request is not asked twice.
        if (savedInstanceState == null) {
            requestPermissions(intent.getStringArrayExtra(EXTRA_PERMISSIONS) ?: emptyArray(), REQUEST_PERMISSIONS)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty result means the request was interrupted, so it counts as not granted.
        callback?.invoke(grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED })
        // Cleared so the callback runs only once and the caller is not held after finishing.
        callback = null
        finish()
    }

    companion object {
        private const val EXTRA_PERMISSIONS = "permissions"
        private const val REQUEST_PERMISSIONS = 1
        /**
         * Static and single: a second start before the answer replaces the first callback.
         */
        private var callback: ((Boolean) -> Unit)? = null

        fun start(activity: Activity, permissions: Array<String>, callback: (Boolean) -> Unit) {
            this.callback = callback
            activity.startActivity(
                Intent(activity, PermissionRequestActivity::class.java).putExtra(EXTRA_PERMISSIONS, permissions)
            )
        }
    }
}
