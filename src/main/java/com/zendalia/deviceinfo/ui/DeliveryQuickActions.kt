/*
 * Builds the delivery page's quick actions, the twin of the purchase page's bar: add a customer,
 * a temporary income or expense, the replenishment adjustment while a delivery runs, and the run
 * action last. Every tap goes through protectAction first. resolveDeliveryQuickActionMask covers
 * these cards from the second one on, so the order here is the order its counts assume.
 */
package com.zendalia.deviceinfo.ui

import android.app.Activity
import com.zendalia.deviceinfo.R

internal fun createDeliveryQuickActions(
    activity: Activity,
    businessRunning: Boolean,
    otherBusinessRunning: Boolean,
    protectAction: (() -> Unit) -> Unit,
    onAddCustomer: () -> Unit,
    onTemporaryTransfer: () -> Unit,
    onReplenish: () -> Unit,
    onStartStop: () -> Unit,
): List<IconTextAction> = listOfNotNull(
    IconTextAction(
        iconRes = R.drawable.ic_action_add_customer,
        tintColorRes = R.color.delivery_control_navy,
        label = activity.getString(R.string.action_add_customer),
    ) { protectAction(onAddCustomer) },
    IconTextAction(
        iconRes = R.drawable.ic_action_temporary_balance,
        tintColorRes = R.color.delivery_control_navy,
        label = activity.getString(R.string.action_temporary_balance),
    ) { protectAction(onTemporaryTransfer) },
    // A replenishment adjusts the goods of the delivery under way, so it is offered only then.
    if (businessRunning) IconTextAction(
        iconRes = R.drawable.ic_action_replenishment_adjustment,
        tintColorRes = R.color.action_replenishment_adjustment,
        label = activity.getString(R.string.action_replenishment_adjustment),
    ) { protectAction(onReplenish) } else null,
    // Label priority: this delivery running, then a purchase running, otherwise start.
    IconTextAction(
        iconRes = if (businessRunning) R.drawable.ic_action_delivery_stop else R.drawable.ic_action_delivery_start,
        tintColorRes = if (businessRunning) R.color.action_stop else R.color.delivery_start,
        label = activity.getString(
            when {
                businessRunning -> R.string.action_stop_delivery
                otherBusinessRunning -> R.string.action_go_purchase_running
                else -> R.string.action_start_delivery
            },
        ),
    ) { protectAction(onStartStop) },
)
