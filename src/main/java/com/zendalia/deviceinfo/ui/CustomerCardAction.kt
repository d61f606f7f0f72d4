/*
 * Lists the actions a customer card offers, each carrying a label string, an icon drawable and a
 * feedback string. CustomerCardActionHandler decides from the action and the business type which
 * flow runs.
 */
package com.zendalia.deviceinfo.ui

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

import com.zendalia.deviceinfo.R

enum class CustomerCardAction(
    @StringRes val labelRes: Int,
    @DrawableRes val iconRes: Int,
    @StringRes val feedbackRes: Int,
) {
    RECORD(
        R.string.customer_action_record,
        R.drawable.ic_customer_record,
        R.string.customer_action_record_pending,
    ),
    VIEW(
        R.string.customer_action_view,
        R.drawable.ic_customer_view,
        R.string.customer_action_view_pending,
    ),
    ESTIMATE(
        R.string.customer_action_estimate,
        R.drawable.ic_customer_estimate,
        R.string.customer_action_estimate_pending,
    ),
    START_DELIVERY(
        R.string.customer_action_start_delivery,
        R.drawable.ic_delivery,
        R.string.customer_action_start_delivery_pending,
    ),
    /**
     * Quick collection uses the same string for both its label and its feedback.
     */
    QUICK_COLLECTION(
        R.string.customer_quick_collection,
        R.drawable.ic_customer_quick_collection,
        R.string.customer_quick_collection,
    ),
}
