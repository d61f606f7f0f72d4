/*
 * Enumerates four ledger entry kinds: delivery, purchase, income and expense.
 */
package com.zendalia.deviceinfo.data

enum class StoreCompletedLedgerEntryType {
    DELIVERY,
    PURCHASE,
    INCOME,
    EXPENSE,
}
