/*
 * Holds four counts that block closing a purchase.
 */
package com.zendalia.deviceinfo.data

data class PurchaseClosingStopBlockers(
    val pendingReceipts: Int,
    val pendingPrepayments: Int,
    val pendingCash: Int,
    val conflicts: Int,
) {
    /**
     * True only when all four counts are zero.
     */
    val clear: Boolean
        get() = pendingReceipts == 0 &&
            pendingPrepayments == 0 &&
            pendingCash == 0 &&
            conflicts == 0
}
