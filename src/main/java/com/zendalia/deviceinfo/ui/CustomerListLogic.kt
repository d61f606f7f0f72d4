/*
 * Filters customers by category and a case-insensitive name match, then sorts them by one of four
 * modes. Delivery-order mode returns early with its own comparator that groups customers by
 * category rank. The other modes build a single comparator and reverse it for descending order.
 */
package com.zendalia.deviceinfo.ui

object CustomerListLogic {
    fun filterAndSort(
        customers: List<CustomerSummary>,
        categoryId: String,
        searchQuery: String,
        sortMode: CustomerSortMode,
        sortAscending: Boolean,
        categoryOrder: List<String> = emptyList()
    ): List<CustomerSummary> {
        // "all-customers" keeps every category, and an empty query keeps every name because
        // contains("") is true.
        val filtered = customers.filter { customer ->
            (categoryId == "all-customers" || customer.categoryId == categoryId) &&
                customer.customerName.contains(searchQuery, ignoreCase = true)
        }

        if (sortMode == CustomerSortMode.DELIVERY_ORDER) {
            // Maps each category to its list position; categories missing from the list fall back
            // to rank 0 below, so they sort with the first listed one.
            val categoryRank = categoryOrder.withIndex().associate { it.value to it.index }
            // Customers without a delivery order come after those that have one.
            val hasOrderComparator = compareBy<CustomerSummary> { it.deliveryOrder == null }
            val baseComparator = hasOrderComparator.then { a, b ->
                val aOrder = a.deliveryOrder ?: 0
                val bOrder = b.deliveryOrder ?: 0
                aOrder.compareTo(bOrder)
            }
            val finalComparator =
                if (sortAscending) {
                    baseComparator
                } else {
                    // Only the order comparison is negated, so customers without a delivery order
                    // stay last even when descending.
                    hasOrderComparator.then { a, b ->
                        val aOrder = a.deliveryOrder ?: 0
                        val bOrder = b.deliveryOrder ?: 0
                        -aOrder.compareTo(bOrder)
                    }
                }.then(compareBy { it.customerId })
            // Categories follow the given order; "ungrouped" always goes last.
            return filtered.sortedWith(
                compareBy<CustomerSummary> { customer ->
                    if (customer.categoryId == "ungrouped") Int.MAX_VALUE else categoryRank[customer.categoryId] ?: 0
                }.then(finalComparator)
            )
        }

        // Missing values get a placeholder that keeps them at the end in either direction.
        val comparator = when (sortMode) {
            CustomerSortMode.LAST_ORDER_TIME -> compareBy<CustomerSummary> {
                // Dates are compared as strings, not parsed.
                it.lastOrderDate ?: if (sortAscending) "9999-12-31" else "0000-00-00"
            }
            CustomerSortMode.TOTAL_DEBT -> compareBy { it.totalDebt }
            CustomerSortMode.DELIVERY_ORDER -> error("Handled above")
            CustomerSortMode.ORDER_QUANTITY -> compareBy<CustomerSummary> {
                it.orderQuantity ?: if (sortAscending) Long.MAX_VALUE else Long.MIN_VALUE
            }
        }

        // reversed() also flips the placeholders; for example, Long.MIN_VALUE sorts first
        // ascending, so after reversing it ends up last.
        val finalComparator = if (sortAscending) comparator else comparator.reversed()
        return filtered.sortedWith(finalComparator)
    }
}
