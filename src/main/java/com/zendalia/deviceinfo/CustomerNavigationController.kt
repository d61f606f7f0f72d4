/*
 * Shows a chooser of map apps for driving to a customer's coordinates, taken either from a detail
 * loaded in a coroutine or from values passed in directly. Both entry points meet in showTarget,
 * which checks the coordinates before refreshOptions fills the sheet with apps. Picking an app
 * calls launch, which dismisses the sheet on success, or warns and rebuilds the list on failure.
 * loadingJob, opening and released are shared guards against overlapping loads, re-entrant
 * launches and any work after release.
 */
package com.zendalia.deviceinfo

import android.content.Context
import android.util.Log

import com.zendalia.deviceinfo.data.StoreCustomerDetail
import com.zendalia.deviceinfo.navigation.AndroidCustomerNavigationPlatform
import com.zendalia.deviceinfo.navigation.CustomerMapProvider
import com.zendalia.deviceinfo.navigation.CustomerNavigationApp
import com.zendalia.deviceinfo.navigation.CustomerNavigationPlatform
import com.zendalia.deviceinfo.navigation.CustomerNavigationTarget
import com.zendalia.deviceinfo.ui.CustomerNavigationSheet
import com.zendalia.deviceinfo.ui.MessageType

import java.math.BigDecimal
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class CustomerNavigationController(
    context: Context,
    onBottomSafeAreaVisibilityChanged: (Boolean) -> Unit,
    private val onMessage: (Int, MessageType) -> Unit,
    private val handleLoadError: (Exception) -> Boolean = { false },
    private val platform: CustomerNavigationPlatform = AndroidCustomerNavigationPlatform(context)
) {
    // SupervisorJob keeps one failed child from cancelling the scope, and Main.immediate runs
    // sheet and callback work on the main thread without an extra dispatch when already there.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val sheet = CustomerNavigationSheet(context, onBottomSafeAreaVisibilityChanged)
    private val fallbackName = context.getString(R.string.customer_navigation_destination_default)
    private var loadingJob: Job? = null
    private var opening = false
    private var released = false

    fun loadCustomer(loader: suspend () -> StoreCustomerDetail) {
        // Ignored while a load is active or the sheet is open, so repeated taps start at most one
        // load.
        if (released || loadingJob?.isActive == true || sheet.isShowing()) return
        loadingJob = scope.launch {
            try {
                val detail = loader()
                if (!released) showTarget(detail.summary.name, detail.latitude, detail.longitude)
            } catch (error: CancellationException) {
                // Rethrown so that cancellation from release ends the coroutine instead of being
                // reported as a load failure.
                throw error
            } catch (error: Exception) {
                Log.e("CustomerNavigation", "Unable to load navigation destination", error)
                // A true result from handleLoadError means the caller dealt with the error, so the
                // generic message is skipped.
                if (!released && !handleLoadError(error)) {
                    onMessage(R.string.customer_load_failed, MessageType.ERROR)
                }
            } finally {
                loadingJob = null
            }
        }
    }

    fun open(name: String, latitude: BigDecimal?, longitude: BigDecimal?) {
        if (released || loadingJob?.isActive == true || sheet.isShowing()) return
        showTarget(name, latitude, longitude)
    }

    private fun showTarget(name: String, latitude: BigDecimal?, longitude: BigDecimal?) {
        if (latitude == null || longitude == null) {
            onMessage(R.string.delivery_customer_navigation_data_missing, MessageType.WARNING)
            return
        }
        // A blank name such as "  " trims to empty and takes the default destination string
        // instead.
        val target = CustomerNavigationTarget(name.trim().ifEmpty { fallbackName }, latitude, longitude)
        if (!target.isValid) {
            onMessage(R.string.customer_navigation_coordinate_invalid, MessageType.WARNING)
            return
        }
        refreshOptions(target)
    }

    private fun refreshOptions(target: CustomerNavigationTarget) {
        try {
            // Falls back to the web map when no map app is installed.
            val installed = platform.installedApps(target).ifEmpty { listOf(platform.webApp(target)) }
            // Every selection on the sheet goes through launch with this same target.
            sheet.showOptions(target.name, installed) { launch(target, it) }
        } catch (error: Exception) {
            Log.e("CustomerNavigation", "Unable to query map applications", error)
            // Dismissed so that a sheet already on screen does not stay up with a list that could
            // not be rebuilt.
            sheet.dismiss()
            onMessage(R.string.customer_navigation_query_failed, MessageType.ERROR)
        }
    }

    private fun launch(target: CustomerNavigationTarget, app: CustomerNavigationApp) {
        // opening blocks a second selection from starting another launch while platform.launch is
        // still running.
        if (released || opening) return
        opening = true
        try {
            if (platform.launch(app)) {
                sheet.dismiss()
            } else {
                onMessage(
                    if (app.provider == CustomerMapProvider.WEB) R.string.customer_navigation_browser_missing
                    else R.string.customer_navigation_launch_failed,
                    MessageType.WARNING
                )
                // Queries installed apps again and reshows the sheet so another option can be
                // picked.
                refreshOptions(target)
            }
        } finally {
            // Cleared in finally so an exception from platform.launch does not leave every later
            // launch blocked.
            opening = false
        }
    }

    fun release() {
        // Set before cancelling so a loader that finishes anyway sees it and shows nothing.
        released = true
        scope.cancel()
        loadingJob = null
        sheet.dismiss()
    }
}
