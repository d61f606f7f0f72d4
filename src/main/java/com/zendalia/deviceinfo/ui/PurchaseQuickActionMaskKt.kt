/*
 * Maps the store, purchase and delivery running states to a quick-action mask. The conditions are
 * checked in priority order, and the first match wins.
 */
package com.zendalia.deviceinfo.ui

import com.zendalia.deviceinfo.R

fun resolvePurchaseQuickActionMask(
    businessRunning: Boolean,
    purchaseRunning: Boolean,
    deliveryRunning: Boolean,
): PurchaseQuickActionMask {
    if (!businessRunning && !purchaseRunning) {
        return PurchaseQuickActionMask(
            coveredActionCount = 2,
            messageRes = R.string.delivery_action_mask_store_closed,
        )
    }
    // Reached only when business or purchase is running. An active delivery covers two actions
    // even while a purchase runs.
    if (deliveryRunning) {
        return PurchaseQuickActionMask(
            coveredActionCount = 2,
            messageRes = R.string.purchase_action_mask_delivery_running,
        )
    }
    if (!purchaseRunning) {
        return PurchaseQuickActionMask(
            coveredActionCount = 1,
            messageRes = R.string.purchase_action_mask_not_started,
        )
    }
    // Purchase running with no delivery, so nothing is covered.
    return PurchaseQuickActionMask(coveredActionCount = 0, messageRes = null)
}
