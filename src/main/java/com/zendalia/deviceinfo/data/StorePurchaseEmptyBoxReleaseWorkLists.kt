/*
 * Bundles the four lists of empty-box release work: receipts, payments, completed receipts and
 * cancellations.
 */
package com.zendalia.deviceinfo.data

data class StorePurchaseEmptyBoxReleaseWorkLists(
    val receipts: List<StorePurchaseEmptyBoxReleaseWorkItem>,
    val payments: List<StorePurchaseEmptyBoxReleaseWorkItem>,
    val completedReceipts: List<StorePurchaseReceipt>,
    val cancellations: List<StorePurchaseCancellation>
)
