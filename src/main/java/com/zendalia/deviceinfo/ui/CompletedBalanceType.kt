/*
 * Pairs each temporary balance side with the label string and text and background colors used to
 * display it.
 */
package com.zendalia.deviceinfo.ui

import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import com.zendalia.deviceinfo.R

/**
 * The temporary balance side (income or expense) with its label and colors.
 */
enum class CompletedBalanceType(
    @field:StringRes val labelRes: Int,
    @field:ColorRes val textColorRes: Int,
    @field:ColorRes val backgroundColorRes: Int,
) {
    /**
     * Uses the info background color.
     */
    INCOME(
        labelRes = R.string.temporary_balance_type_income,
        textColorRes = R.color.delivery_customer_empty_value,
        backgroundColorRes = R.color.message_info_background,
    ),
    /**
     * Uses the error background color and debt text color.
     */
    EXPENSE(
        labelRes = R.string.temporary_balance_type_expense,
        textColorRes = R.color.delivery_customer_debt_value,
        backgroundColorRes = R.color.message_error_background,
    ),
}
