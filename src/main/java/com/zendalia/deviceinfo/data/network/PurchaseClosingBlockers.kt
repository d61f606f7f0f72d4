/*
 * Counts of outstanding items that block closing a purchase.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class PurchaseClosingBlockers(
    val pendingReceipts: Int,
    val pendingCashPrepayments: Int,
    val conflicts: Int,
) {
    /**
     * This property has only a getter, so kotlinx.serialization leaves it out; it is true only
     * when all three counts are zero.
     */
    val clear: Boolean
        get() = pendingReceipts == 0 &&
            pendingCashPrepayments == 0 &&
            conflicts == 0
}
