/*
 * Pairs each temporary balance kind with a label string resource and a color resource for display.
 */
package com.zendalia.deviceinfo.ui

import com.zendalia.deviceinfo.R

enum class TemporaryBalanceType(
    val labelRes: Int,
    val colorRes: Int,
) {
    EXPENSE(R.string.temporary_balance_type_expense, R.color.message_warning),
    INCOME(R.string.temporary_balance_type_income, R.color.accent),
}
