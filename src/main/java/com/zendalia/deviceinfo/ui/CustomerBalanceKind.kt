/*
 * Groups, per balance kind, the three string resources used to describe a positive, negative or
 * zero entered value.
 */
package com.zendalia.deviceinfo.ui

import androidx.annotation.StringRes
import com.zendalia.deviceinfo.R

/**
 * Each entry lists its strings in positive, negative, zero order, matching how
 * CustomerBalanceDirectionView reads them.
 */
enum class CustomerBalanceKind(
    @StringRes val positiveRes: Int,
    @StringRes val negativeRes: Int,
    @StringRes val zeroRes: Int,
) {
    AMOUNT(
        R.string.customer_balance_amount_positive,
        R.string.customer_balance_amount_negative,
        R.string.customer_balance_amount_zero,
    ),
    EMPTY_BOX(
        R.string.customer_balance_empty_box_positive,
        R.string.customer_balance_empty_box_negative,
        R.string.customer_balance_empty_box_zero,
    ),
    DEPOSIT(
        R.string.customer_balance_deposit_positive,
        R.string.customer_balance_deposit_negative,
        R.string.customer_balance_deposit_zero,
    ),
}
