/*
 * Connects the main activity's window to online refresh: a scope lambda chooses which online data
 * the visible page needs, and a refresh callback runs the controller. A helper decides whether a
 * delivery is running, checking the visible page header first and the realtime snapshot second.
 */
package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.data.OnlineReadScope
import com.zendalia.deviceinfo.navigation.AppPermission
import com.zendalia.deviceinfo.ui.DetailPageView

internal fun MainActivity.bindPageReads(detail: DetailPageView) {
    OnlineRefreshBindings.bindScoped(
        window.decorView,
        scopes = {
            if (detail.isPageVisible) {
                setOf(OnlineReadScope.DETAIL)
            } else {
                setOf(
                    when (selectedNavigationItem?.permission) {
                        AppPermission.STORE -> OnlineReadScope.STORE
                        AppPermission.DELIVERY -> OnlineReadScope.DELIVERY
                        AppPermission.PURCHASE -> OnlineReadScope.PURCHASE
                        AppPermission.CUSTOMER -> OnlineReadScope.CUSTOMER
                        AppPermission.ADMIN -> OnlineReadScope.MANAGEMENT
                        // With no navigation item selected, every scope is read.
                        null -> OnlineReadScope.ALL
                    },
                )
            }
        },
    ) {
        // Refresh requests that arrive while the activity is not in the foreground are ignored.
        if (OnlineRefreshBindings.isForeground(this)) {
            onlineRefreshController?.refresh()
        }
    }
}

// Prefers the visible delivery page header; otherwise falls back to the realtime snapshot.
fun MainActivity.deliveryRunningFromPageOrSnapshot(): Boolean {
    if (hasCustomerDeliveryWorklistCoordinator() && deliveryHomePageView.isShown) {
        val header = deliveryHomePageView.homeHeader
        if (header != null) {
            // A shown header with no current task counts as not running, and the snapshot is not
            // consulted.
            return header.currentTask?.status == "IN_PROGRESS"
        }
    }
    // This is also reached when the page is hidden or has a null header.
    return hasRealtimeUiCoordinator() && realtimeUiCoordinator.isDeliveryRunning
}
