/*
 * Says how many quick actions are covered, from where, and why.
 */
package com.zendalia.deviceinfo.ui

import com.zendalia.deviceinfo.R

data class PurchaseQuickActionMask(
    val coveredActionCount: Int,
    val messageRes: Int?,
    val firstCoveredActionIndex: Int = 1,
)

/*
 * Maps the store, purchase and delivery running states to a quick-action mask for the purchase or
 * the delivery page. The conditions are checked in priority order, and the first match wins.
 */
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

/**
 * The delivery page's twin of resolvePurchaseQuickActionMask, with the roles of the current and
 * the other task swapped. Only the closed-store case has a message of its own.
 */
internal fun resolveDeliveryQuickActionMask(
    storeRunning: Boolean,
    deliveryRunning: Boolean,
    otherRunning: Boolean,
): DeliveryQuickActionMask {
    if (!storeRunning && !deliveryRunning) {
        return DeliveryQuickActionMask(
            coveredActionCount = 2,
            messageRes = R.string.delivery_action_mask_store_closed,
        )
    }
    if (otherRunning) return DeliveryQuickActionMask(coveredActionCount = 2, messageRes = null)
    if (!deliveryRunning) return DeliveryQuickActionMask(coveredActionCount = 1, messageRes = null)
    return DeliveryQuickActionMask(coveredActionCount = 0, messageRes = null)
}
