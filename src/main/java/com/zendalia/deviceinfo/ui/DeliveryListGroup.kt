/*
 * Defines the three delivery list tabs in display order. Each one pairs a label string resource
 * with the message shown when that tab has no entries.
 */
package com.zendalia.deviceinfo.ui

import androidx.annotation.StringRes
import com.zendalia.deviceinfo.R

internal enum class DeliveryListGroup(
        @param:StringRes val labelRes: Int,
        @param:StringRes val emptyMessageRes: Int
) {
    PENDING_DELIVERY(
            R.string.delivery_group_pending_delivery,
            R.string.delivery_empty_pending_delivery
    ),
    PENDING_PAYMENT(
            R.string.delivery_group_pending_payment,
            R.string.delivery_empty_pending_payment
    ),
    COMPLETED(
            R.string.delivery_group_completed,
            R.string.delivery_empty_completed
    )
}
