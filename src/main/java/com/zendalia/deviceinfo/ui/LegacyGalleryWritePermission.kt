/*
 * Requests WRITE_EXTERNAL_STORAGE on devices below Android Q and reports the outcome through a
 * callback. On Q and later, or when the permission is already granted, it answers true at once.
 * Only one request is tracked at a time, in pendingResult. The hosting activity must forward its
 * permission results to handleResult, which clears that slot before it invokes the callback.
 */
package com.zendalia.deviceinfo.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

object LegacyGalleryWritePermission {
    private const val REQUEST_CODE = 4213
    /**
     * This is a single process-wide slot, and any request made while it is filled is answered
     * false at once.
     */
    private var pendingResult: ((Boolean) -> Unit)? = null

    fun request(context: Context, onResult: (Boolean) -> Unit) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ||
            context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        ) {
            onResult(true)
            return
        }

        val activity = context as? Activity
        if (activity == null || pendingResult != null) {
            onResult(false)
            return
        }

        pendingResult = onResult
        // If requestPermissions throws, the slot is cleared so that later requests are not refused
        // forever.
        runCatching {
            activity.requestPermissions(
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                REQUEST_CODE
            )
        }.onFailure {
            pendingResult = null
            onResult(false)
        }
    }

    fun handleResult(requestCode: Int, grantResults: IntArray): Boolean {
        // It returns false for foreign request codes so the caller can route them elsewhere.
        if (requestCode != REQUEST_CODE) return false

        val callback = pendingResult
        pendingResult = null
        callback?.invoke(
            grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED
        )
        return true
    }
}
