/*
 * Keeps the pending delivery list in one fixed order: urgent customers first, then by group id
 * compared as a number, with missing or non-numeric ids last. Every update and move runs back
 * through the prioritize function, so callers always get an ordered list. Manual moves only swap
 * normal customers within one group, and the availability check applies the same rule so it agrees
 * with what a move would do.
 */
package com.zendalia.deviceinfo.ui

internal fun prioritizePendingDeliveryCustomers(
    customers: List<PendingDeliveryCustomer>,
): List<PendingDeliveryCustomer> {
    // The sort is stable, so customers that tie on priority and group keep their incoming order;
    // this is what lets manual swaps survive later re-sorts. Group "7" comes before "12" because
    // the ids are compared as numbers, not as text.
    return customers.sortedWith(
        compareBy<PendingDeliveryCustomer> { customer ->
            if (customer.priority == DeliveryCustomerPriority.URGENT) 0 else 1
        }.thenBy { customer ->
            customer.customerGroupId?.toLongOrNull() ?: Long.MAX_VALUE
        },
    )
}

internal fun upsertPendingDeliveryCustomer(
    customers: List<PendingDeliveryCustomer>,
    customer: PendingDeliveryCustomer,
): List<PendingDeliveryCustomer> {
    // A new customer is appended before sorting. A known id is replaced in place, so it keeps its
    // slot among ties unless its priority or group changed.
    return if (customers.none { it.customerId == customer.customerId }) {
        prioritizePendingDeliveryCustomers(customers + customer)
    } else {
        prioritizePendingDeliveryCustomers(
            customers.map { existing ->
                if (existing.customerId == customer.customerId) customer else existing
            },
        )
    }
}

internal fun movePendingDeliveryCustomer(
    customers: List<PendingDeliveryCustomer>,
    customerId: String,
    direction: PendingDeliveryMoveDirection,
): List<PendingDeliveryCustomer> {
    val prioritized = prioritizePendingDeliveryCustomers(customers)
    val currentIndex = prioritized.indexOfFirst { it.customerId == customerId }
    // An unknown id, or an urgent customer below, returns the sorted list unchanged.
    if (currentIndex < 0) return prioritized
    val current = prioritized[currentIndex]
    if (current.priority == DeliveryCustomerPriority.URGENT) return prioritized

    // Only normal-priority customers of the same group can swap places.
    val groupIndices = prioritized.indices.filter { index ->
        val customer = prioritized[index]
        // Null group ids compare equal, so ungrouped normal customers move among themselves.
        customer.priority == DeliveryCustomerPriority.NORMAL && customer.customerGroupId == current.customerGroupId
    }
    val groupPosition = groupIndices.indexOf(currentIndex)
    val targetPosition = groupPosition + direction.offset
    // Moving past either end of the group is a no-op.
    if (targetPosition !in groupIndices.indices) return prioritized

    return prioritized.toMutableList().also { mutable ->
        val targetIndex = groupIndices[targetPosition]
        // Both entries share priority and group, so the swapped order stays stable under the next
        // sort.
        mutable[currentIndex] = prioritized[targetIndex]
        mutable[targetIndex] = prioritized[currentIndex]
    }
}

internal fun pendingDeliveryMovementAvailability(
    customers: List<PendingDeliveryCustomer>,
    customerId: String,
): PendingDeliveryMovementAvailability {
    val prioritized = prioritizePendingDeliveryCustomers(customers)
    val customer = prioritized.firstOrNull { it.customerId == customerId }
        ?: return PendingDeliveryMovementAvailability(canMoveUp = false, canMoveDown = false)
    if (customer.priority == DeliveryCustomerPriority.URGENT) {
        return PendingDeliveryMovementAvailability(canMoveUp = false, canMoveDown = false)
    }

    val groupMembers = prioritized.filter { candidate ->
        candidate.priority == DeliveryCustomerPriority.NORMAL &&
            candidate.customerGroupId == customer.customerGroupId
    }
    val position = groupMembers.indexOfFirst { it.customerId == customerId }
    return PendingDeliveryMovementAvailability(
        canMoveUp = position > 0,
        canMoveDown = position >= 0 && position < groupMembers.lastIndex,
    )
}
