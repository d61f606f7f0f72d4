/*
 * Routes system back requests on Android 13 and later to an in-app back target first, and finishes
 * the activity only when no such target is open. Call register to start receiving them and
 * unregister to remove the callback.
 */
package com.zendalia.deviceinfo.ui

import android.app.Activity
import android.os.Build
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher

class BackNavigationHandler(
    private val activity: Activity,
    private val hasCustomBackTarget: () -> Boolean,
    private val closeCustomBackTarget: () -> Unit
) {
    /**
     * Typed as Any? so the field never names a class that exists only from API 33.
     */
    private var platformCallback: Any? = null

    fun register() {
        // Older versions get no callback; handleBackRequest is public so it can be called
        // directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return
        }

        val callback = OnBackInvokedCallback { handleBackRequest() }
        activity.onBackInvokedDispatcher.registerOnBackInvokedCallback(
            OnBackInvokedDispatcher.PRIORITY_DEFAULT,
            callback
        )
        platformCallback = callback
    }

    fun unregister() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            (platformCallback as? OnBackInvokedCallback)?.let { callback ->
                activity.onBackInvokedDispatcher.unregisterOnBackInvokedCallback(callback)
            }
        }
        platformCallback = null
    }

    fun handleBackRequest() {
        if (hasCustomBackTarget()) {
            closeCustomBackTarget()
            return
        }
        activity.finishAfterTransition()
    }
}
