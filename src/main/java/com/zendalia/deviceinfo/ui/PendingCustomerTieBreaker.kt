/*
 * Wraps a primary ordering and breaks its ties using each customer's index in a supplied list.
 */
package com.zendalia.deviceinfo.ui

import kotlin.comparisons.compareValues

internal class PendingCustomerTieBreaker(
    private val primary: Comparator<PurchasePendingCustomer>,
    private val customers: List<PurchasePendingCustomer>,
) : Comparator<PurchasePendingCustomer> {
    /**
     * A customer missing from the list gets index -1, so it wins such ties; each tie scans the
     * list.
     */
    override fun compare(a: PurchasePendingCustomer, b: PurchasePendingCustomer): Int {
        // Ties keep the order of the original customer list.
        return primary.compare(a, b).takeIf { it != 0 }
            ?: compareValues(customers.indexOf(a), customers.indexOf(b))
    }
}
