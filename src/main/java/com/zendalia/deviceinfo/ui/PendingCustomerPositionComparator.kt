/*
 * Orders pending customers by the position mapped to each customer id, lowest position first.
 */
package com.zendalia.deviceinfo.ui

import kotlin.comparisons.compareValues

internal class PendingCustomerPositionComparator(
    private val positions: Map<String, Int>,
) : Comparator<PurchasePendingCustomer> {
    override fun compare(a: PurchasePendingCustomer, b: PurchasePendingCustomer): Int {
        // Customers without a known position sort after all positioned ones.
        val aPosition = positions[a.customerId] ?: Int.MAX_VALUE
        val bPosition = positions[b.customerId] ?: Int.MAX_VALUE
        // For example, positions 3 and 1 put b first, and two unpositioned customers compare as
        // equal.
        return compareValues(aPosition, bPosition)
    }
}
