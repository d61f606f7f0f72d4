/*
 * Orders store purchase cancellations newest first by createdAt.
 */
package com.zendalia.deviceinfo.ui

import com.zendalia.deviceinfo.data.StorePurchaseCancellation

import kotlin.comparisons.compareValues

internal class CancellationsByCreatedDesc : Comparator<StorePurchaseCancellation> {
    override fun compare(first: StorePurchaseCancellation, second: StorePurchaseCancellation): Int {
        // Passing second before first reverses ascending order, so later timestamps sort earlier.
        return compareValues(second.createdAt, first.createdAt)
    }
}
