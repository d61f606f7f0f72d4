/*
 * Lists the actions offered on a pending purchase customer, each paired with a string resource for
 * its feedback text and a message type that sets how that feedback is shown.
 */
package com.zendalia.deviceinfo.ui

import com.zendalia.deviceinfo.R

enum class PurchasePendingCustomerAction(
    val feedbackRes : Int,
    val messageType : MessageType
) {

    MOVE_UP(R.string.delivery_action_move_up_pending, MessageType.TIP),
    MOVE_DOWN(R.string.delivery_action_move_down_pending, MessageType.TIP),
    PRIORITIZE_RECEIPT(R.string.purchase_receipt_prioritize, MessageType.TIP),
    /**
     * Cancelling and locating are the only actions marked as warnings; every other action is a
     * tip.
     */
    CANCEL_DELIVERY(R.string.delivery_action_cancel_pending, MessageType.WARNING),
    NAVIGATE(R.string.delivery_action_navigation_pending, MessageType.TIP),
    LOCATE(R.string.delivery_customer_detail_location_update_failed, MessageType.WARNING),
    VIEW_DETAILS(R.string.delivery_action_details_pending, MessageType.TIP),
    RELEASE_EMPTY_BOXES(R.string.purchase_action_release_empty_boxes_pending, MessageType.TIP),
    RECEIVE_GOODS(R.string.purchase_action_receive_goods_pending, MessageType.TIP),
    MODIFY_RELEASED_EMPTY_BOXES(R.string.purchase_released_boxes_change_title, MessageType.TIP)
}
