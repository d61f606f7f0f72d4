/*
 * Gives each prepayment status its text and background colour resources.
 */
package com.zendalia.deviceinfo.ui

import androidx.annotation.ColorRes

import com.zendalia.deviceinfo.R

enum class PurchaseReceiptPrepaymentStatus(
    @ColorRes val textColorRes: Int,
    @ColorRes val backgroundColorRes: Int
) {
    /**
     * CASH_PENDING and PROCESSING share the same warning colours, so they look alike.
     */
    CASH_PENDING(R.color.message_warning, R.color.message_warning_background),
    PROCESSING(R.color.message_warning, R.color.message_warning_background),
    SUCCEEDED(R.color.customer_location_saved, R.color.store_activity_purchase_background),
    FAILED(R.color.action_stop, R.color.message_error_background)
}
