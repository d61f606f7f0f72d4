/*
 * The four purchase list groups. Each one pairs a label resource with the message shown when that
 * group is empty.
 */
package com.zendalia.deviceinfo.ui

import androidx.annotation.StringRes
import com.zendalia.deviceinfo.R

enum class PurchaseListGroup(
    @StringRes val labelRes: Int,
    @StringRes val emptyMessageRes: Int,
) {
    PENDING_PURCHASE(
        R.string.purchase_group_pending_purchase,
        R.string.purchase_empty_pending_purchase,
    ),
    PENDING_RECEIPT(
        R.string.purchase_group_pending_receipt,
        R.string.purchase_empty_pending_receipt,
    ),
    PENDING_PAYMENT(
        R.string.purchase_group_pending_payment,
        R.string.purchase_empty_pending_payment,
    ),
    /**
     * COMPLETED reuses the delivery group's label and empty-message resources instead of
     * purchase-specific ones.
     */
    COMPLETED(
        R.string.delivery_group_completed,
        R.string.delivery_empty_completed,
    ),
}
