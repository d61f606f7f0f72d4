/*
 * Each status carries a label plus text and badge background colors, so the result of
 * resolveNewStoreSetupStatus can style its badge directly.
 */
package com.zendalia.deviceinfo.ui

import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import com.zendalia.deviceinfo.R

// 新店首次建档清单页展示的业务状态。
internal enum class NewStoreSetupStatus(
    @StringRes val labelRes: Int,
    @ColorRes val textColorRes: Int,
    @ColorRes val backgroundColorRes: Int
) {
    NOT_SET(
        labelRes = R.string.store_new_setup_not_set,
        textColorRes = R.color.message_warning,
        backgroundColorRes = R.color.message_warning_background
    ),
    /**
     * COMPLETED reuses the all-completed label and a purchase-activity background instead of
     * checklist-specific resources.
     */
    COMPLETED(
        labelRes = R.string.store_todo_all_completed,
        textColorRes = R.color.delivery_customer_empty_value,
        backgroundColorRes = R.color.store_activity_purchase_background
    )
}
