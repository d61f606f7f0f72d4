/*
 * Orders store purchase receipts newest first by createdAt.
 */
package com.zendalia.deviceinfo.ui

import com.zendalia.deviceinfo.data.StorePurchaseReceipt

import kotlin.comparisons.compareValues

internal class ReceiptsByCreatedDesc : Comparator<StorePurchaseReceipt> {
    override fun compare(first: StorePurchaseReceipt, second: StorePurchaseReceipt): Int {
        // The swapped arguments reverse ascending order, and equal createdAt values compare as a
        // tie.
        return compareValues(second.createdAt, first.createdAt)
    }
}
