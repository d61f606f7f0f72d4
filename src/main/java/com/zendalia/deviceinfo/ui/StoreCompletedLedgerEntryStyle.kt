/*
 * Maps each ledger entry type to the icon, accent color and background color the entry card uses
 * for its header, fields and remark. The when is an exhaustive expression over the enum, so adding
 * a type fails to compile until it is given a style here.
 */
package com.zendalia.deviceinfo.ui

import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.StoreCompletedLedgerEntryType

internal data class StoreCompletedLedgerEntryStyle(
    val iconRes: Int,
    val accentColorRes: Int,
    val backgroundColorRes: Int
) {
    companion object {
        fun from(type: StoreCompletedLedgerEntryType): StoreCompletedLedgerEntryStyle =
            when (type) {
                StoreCompletedLedgerEntryType.DELIVERY -> StoreCompletedLedgerEntryStyle(
                    iconRes = R.drawable.ic_delivery,
                    accentColorRes = R.color.store_balance_shipment_accent,
                    backgroundColorRes = R.color.store_activity_delivery_background
                )
                // PURCHASE reuses the income accent but keeps its own background. INCOME and
                // EXPENSE share one icon and differ only in their accent and background colors.
                StoreCompletedLedgerEntryType.PURCHASE -> StoreCompletedLedgerEntryStyle(
                    iconRes = R.drawable.ic_purchase,
                    accentColorRes = R.color.store_balance_income_accent,
                    backgroundColorRes = R.color.store_activity_purchase_background
                )
                StoreCompletedLedgerEntryType.INCOME -> StoreCompletedLedgerEntryStyle(
                    iconRes = R.drawable.ic_action_store_balance,
                    accentColorRes = R.color.store_balance_income_accent,
                    backgroundColorRes = R.color.store_balance_income_background
                )
                StoreCompletedLedgerEntryType.EXPENSE -> StoreCompletedLedgerEntryStyle(
                    iconRes = R.drawable.ic_action_store_balance,
                    accentColorRes = R.color.store_balance_expense_accent,
                    backgroundColorRes = R.color.store_balance_expense_background
                )
            }
    }
}
