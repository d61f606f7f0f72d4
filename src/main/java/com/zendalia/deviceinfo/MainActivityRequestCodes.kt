/*
 * Request codes that the main activity uses for activity results.
 */
package com.zendalia.deviceinfo

import android.content.Intent
import android.content.pm.PackageManager

import com.zendalia.deviceinfo.ui.LegacyGalleryWritePermission

internal object MainActivityRequestCodes {
    const val IMAGE_PICK = 4102
    const val FUND_TRANSFER = 4103
    const val CAMERA_CAPTURE = 4104
    const val INFORMATION_TEMPLATES = 4105
}

/*
 * Sends activity and permission results through handlers in a fixed order, and stops at the first
 * handler that claims the result.
 */
/** Dispatches Activity results that are shared by several page flows. */
internal inline fun dispatchMainActivityResult(
    request: Int,
    result: Int,
    data: Intent?,
    image: (Int, Int, Intent?) -> Boolean,
    saved: () -> Unit,
    transfer: (Int, Int) -> Unit,
) {
    // The image handler sees every result first; only results it rejects go on.
    if (!image(request, result, data)) {
        when (request) {
            MainActivityRequestCodes.INFORMATION_TEMPLATES -> {
                if (result == android.app.Activity.RESULT_OK) {
                    saved()
                }
            }
            else -> transfer(request, result)
        }
    }
}

/** Dispatches runtime permission results used across the main screen. */
internal inline fun dispatchMainPermissionResult(
    request: Int,
    results: IntArray,
    noinline task: ((Int, IntArray) -> Boolean)?,
    notificationRequest: Int,
    warning: () -> Unit,
) {
    // The legacy gallery write request is handled before any page task can claim it.
    if (LegacyGalleryWritePermission.handleResult(request, results)) {
        return
    }
    if (task?.invoke(request, results) == true) {
        return
    }
    // An empty results array, as after a cancelled request, gives null here, which counts as not
    // granted and shows the warning.
    if (request == notificationRequest &&
        results.firstOrNull() != PackageManager.PERMISSION_GRANTED
    ) {
        warning()
    }
}
