/*
 * Each constant bundles the three string resources for current cash, expense limit and
 * amount-over-cash messages, giving separate task and store wording.
 */
package com.zendalia.deviceinfo.ui

import com.zendalia.deviceinfo.R

enum class TemporaryBalanceCashContext(
    val currentCashRes: Int,
    val expenseLimitRes: Int,
    val amountExceedsRes: Int
) {
    TASK(
        R.string.temporary_balance_current_cash,
        R.string.temporary_balance_expense_limit,
        R.string.temporary_balance_amount_exceeds_cash
    ),
    STORE(
        R.string.store_temporary_balance_current_cash,
        R.string.store_temporary_balance_expense_limit,
        R.string.store_temporary_balance_amount_exceeds_cash
    )
}
