/*
 * Asks for the location and notification runtime permissions only on first launch, showing one
 * permission group per system dialog. requestOnFirstLaunch records the attempt in private
 * preferences and queues the groups that missingInitialRuntimePermissionGroups reports as missing.
 * It then shows the first group. The activity must call continueAfterResult from its
 * permission-result callback, using handles to check the request code, so the next group is shown.
 * A true return means a dialog is now pending.
 */
package com.zendalia.deviceinfo

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import kotlin.collections.ArrayDeque

class InitialRuntimePermissionCoordinator(
    private val activity: Activity,
) {
    private val pendingPermissionGroups = ArrayDeque<List<String>>()

    fun requestOnFirstLaunch(): Boolean {
        val preferences = activity.getSharedPreferences(PREFERENCES_NAME, Activity.MODE_PRIVATE)
        if (preferences.getBoolean(KEY_INITIAL_REQUEST_ATTEMPTED, false)) {
            return false
        }

        val groups = missingInitialRuntimePermissionGroups(
            sdkInt = Build.VERSION.SDK_INT,
            fineLocationGranted = hasPermission(Manifest.permission.ACCESS_FINE_LOCATION),
            coarseLocationGranted = hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION),
            notificationsGranted = Build.VERSION.SDK_INT < 33 ||
                hasPermission(Manifest.permission.POST_NOTIFICATIONS),
        )
        // The flag is saved before any dialog appears, so a launch that is interrupted or refused
        // is never asked again.
        preferences.edit()
            .putBoolean(KEY_INITIAL_REQUEST_ATTEMPTED, true)
            .apply()
        pendingPermissionGroups += groups
        return requestNextPermissionGroup()
    }

    fun continueAfterResult(): Boolean = requestNextPermissionGroup()

    fun handles(requestCode: Int): Boolean = requestCode == INITIAL_PERMISSION_REQUEST

    private fun hasPermission(permission: String): Boolean = activity.checkSelfPermission(permission) ==
        PackageManager.PERMISSION_GRANTED

    private fun requestNextPermissionGroup(): Boolean {
        while (pendingPermissionGroups.isNotEmpty()) {
            val permissions = pendingPermissionGroups.removeFirst()
            // If a request call throws, that group is skipped and the next one is tried; false
            // means the queue has run out.
            if (runCatching {
                    activity.requestPermissions(
                        permissions.toTypedArray(),
                        INITIAL_PERMISSION_REQUEST,
                    )
                }.isSuccess
            ) {
                return true
            }
        }
        return false
    }

    private companion object {
        const val INITIAL_PERMISSION_REQUEST = 4211
        const val PREFERENCES_NAME = "initial_runtime_permissions"
        const val KEY_INITIAL_REQUEST_ATTEMPTED = "initial_request_attempted"
    }
}

internal fun missingInitialRuntimePermissionGroups(
    sdkInt: Int,
    fineLocationGranted: Boolean,
    coarseLocationGranted: Boolean,
    notificationsGranted: Boolean,
): List<List<String>> = buildList {
    // Both location permissions are requested as one group if either is missing. For example, fine
    // denied with coarse granted still queues both.
    if (!fineLocationGranted || !coarseLocationGranted) {
        add(
            listOf(
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
            ),
        )
    }
    // Below API 33 notifications need no runtime grant, so that group is never added there.
    if (sdkInt >= 33 && !notificationsGranted) {
        add(listOf(Manifest.permission.POST_NOTIFICATIONS))
    }
}
