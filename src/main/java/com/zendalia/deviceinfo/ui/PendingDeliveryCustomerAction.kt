/*
 * Maps each action on a pending delivery customer to the string resource and message type used for
 * its feedback.
 */
package com.zendalia.deviceinfo.ui

import androidx.annotation.StringRes
import com.zendalia.deviceinfo.R

internal enum class PendingDeliveryCustomerAction(
    @param:StringRes val feedbackRes: Int,
    val messageType: MessageType
) {
    MOVE_UP(
        feedbackRes = R.string.delivery_action_move_up_pending,
        messageType = MessageType.TIP
    ),
    MOVE_DOWN(
        feedbackRes = R.string.delivery_action_move_down_pending,
        messageType = MessageType.TIP
    ),
    /**
     * Only cancelling and LOCATE use a warning; every other action gives a tip.
     */
    CANCEL_DELIVERY(
        feedbackRes = R.string.delivery_action_cancel_pending,
        messageType = MessageType.WARNING
    ),
    NAVIGATE(
        feedbackRes = R.string.delivery_action_navigation_pending,
        messageType = MessageType.TIP
    ),
    /**
     * LOCATE points at the location-update-failed string instead of a pending-action string, so
     * its feedback reads as a failure.
     */
    LOCATE(
        feedbackRes = R.string.delivery_customer_detail_location_update_failed,
        messageType = MessageType.WARNING
    ),
    VIEW_DETAILS(
        feedbackRes = R.string.delivery_action_details_pending,
        messageType = MessageType.TIP
    ),
    DELIVER(
        feedbackRes = R.string.delivery_action_deliver_pending,
        messageType = MessageType.TIP
    )
}
