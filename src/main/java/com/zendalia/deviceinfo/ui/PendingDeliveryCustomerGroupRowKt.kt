/*
 * Turns pending-delivery customers into selector options and defines the key scheme shared by the
 * row, the customer filter and the selection fallback. A key is "all", "ungrouped" for a null
 * group ID, or "group:" plus the ID, so two groups with the same display name stay separate tabs.
 */
package com.zendalia.deviceinfo.ui

internal fun pendingDeliveryCustomerGroupOptions(
    customers: List<PendingDeliveryCustomer>,
    allLabel: String,
    ungroupedLabel: String
): List<PendingDeliveryCustomerGroupOption> {
    if (customers.isEmpty()) return emptyList()
    // A linked map keeps first-seen order, so tabs follow the order in which customers arrive.
    val localGroups = linkedMapOf<String, Pair<String, Int>>()
    customers.forEach { customer ->
        val groupKey = pendingDeliveryCustomerGroupKey(customer.customerGroupId)
        // Each customer overwrites the stored name, so the last customer in a group decides its
        // label. A blank or null name falls back to ungroupedLabel.
        val name = customer.customerGroupName?.takeIf { it.isNotBlank() } ?: ungroupedLabel
        val count = (localGroups[groupKey]?.second ?: 0) + 1
        localGroups[groupKey] = name to count
    }
    return buildList {
        // "all" always comes first with the total count. For example, customers in A, A and no
        // group give [all 3, group:A 2, ungrouped 1].
        add(PendingDeliveryCustomerGroupOption("all", allLabel, customers.size))
        localGroups.forEach { (key, value) -> add(PendingDeliveryCustomerGroupOption(key, value.first, value.second)) }
    }
}

internal const val ALL_PENDING_DELIVERY_CUSTOMERS_KEY = "all"

private const val UNGROUPED_PENDING_DELIVERY_CUSTOMERS_KEY = "ungrouped"
private const val PENDING_DELIVERY_CUSTOMER_GROUP_KEY_PREFIX = "group:"

private fun pendingDeliveryCustomerGroupKey(groupId: String?): String = if (groupId == null) UNGROUPED_PENDING_DELIVERY_CUSTOMERS_KEY else PENDING_DELIVERY_CUSTOMER_GROUP_KEY_PREFIX + groupId

/** Matches pending delivery customers by their group ID, not by its display name. */
internal fun PendingDeliveryCustomer.matchesPendingDeliveryCustomerGroup(groupKey: String): Boolean =
    groupKey == ALL_PENDING_DELIVERY_CUSTOMERS_KEY || pendingDeliveryCustomerGroupKey(customerGroupId) == groupKey

/** Falls back to all customers when the requested group is not among the options. */
internal fun normalizedPendingDeliveryCustomerGroupKey(
    options: List<PendingDeliveryCustomerGroupOption>,
    requestedGroupKey: String
): String = requestedGroupKey.takeIf { key -> options.any { it.key == key } } ?: ALL_PENDING_DELIVERY_CUSTOMERS_KEY
