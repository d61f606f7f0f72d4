/*
 * Puts purchase-pending customers in order, with urgent ones first, and lets a normal customer be
 * pinned to the front or moved one place within the normal group. The mover and the availability
 * check first rebuild the urgent-then-normal order, so they never rely on the positions in the
 * list passed in. Urgent customers are never moved.
 */
package com.zendalia.deviceinfo.ui

/**
 * Each group keeps its relative order. A customer whose priority is neither URGENT nor NORMAL is
 * left out of the result.
 */
internal fun prioritizePurchasePendingCustomers(customers: List<PurchasePendingCustomer>): List<PurchasePendingCustomer> =
    customers.filter { it.priority == PurchaseCustomerPriority.URGENT } +
        customers.filter { it.priority == PurchaseCustomerPriority.NORMAL }

internal fun orderPendingReceipts(
    customers: List<PurchasePendingCustomer>,
    preferredReleaseId: String?
): List<PurchasePendingCustomer> {
    val urgent = customers.filter { it.priority == PurchaseCustomerPriority.URGENT }
    val normal = customers.filterNot { it.priority == PurchaseCustomerPriority.URGENT }
    // indexOfFirst gives -1 when nothing matches and 0 when the match is already first, and both
    // keep the order as it is. For example, normal [A, B, C] with C preferred becomes [C, A, B].
    val preferredIndex = normal.indexOfFirst { it.releaseId == preferredReleaseId }
    if (preferredIndex <= 0) {
        return urgent + normal
    }
    val ordered = normal.toMutableList().apply {
        val target = removeAt(preferredIndex)
        add(0, target)
    }
    return urgent + ordered
}

internal fun movePurchasePendingCustomer(
    customers: List<PurchasePendingCustomer>,
    customerId: String,
    direction: PurchasePendingMoveDirection
): List<PurchasePendingCustomer> {
    val prioritized = prioritizePurchasePendingCustomers(customers)
    val index = prioritized.indexOfFirst { it.customerId == customerId }
    if (index < 0 || prioritized[index].priority == PurchaseCustomerPriority.URGENT) {
        return prioritized
    }
    // These are the absolute positions of normal entries, so a move steps to the neighbouring
    // normal customer. For example, [U, N1, N2] gives [1, 2]; moving N1 with an offset of 1
    // targets local index 1, which is absolute index 2, giving [U, N2, N1].
    val normalIndexes = prioritized.indices.filter { prioritized[it].priority == PurchaseCustomerPriority.NORMAL }
    val localIndex = normalIndexes.indexOf(index)
    val targetLocalIndex = localIndex + direction.offset
    // Moving past either end of the normal group returns the prioritized list unchanged.
    if (targetLocalIndex !in normalIndexes.indices) {
        return prioritized
    }
    return prioritized.toMutableList().also { items ->
        val targetIndex = normalIndexes[targetLocalIndex]
        val swapped = items[index]
        items[index] = items[targetIndex]
        items[targetIndex] = swapped
    }
}

internal fun purchasePendingMovementAvailability(
    customers: List<PurchasePendingCustomer>,
    customerId: String
): PurchasePendingMovementAvailability {
    val prioritized = prioritizePurchasePendingCustomers(customers)
    val customer = prioritized.find { it.customerId == customerId } ?: return PurchasePendingMovementAvailability(
        canMoveUp = false,
        canMoveDown = false
    )
    if (customer.priority == PurchaseCustomerPriority.URGENT) {
        return PurchasePendingMovementAvailability(canMoveUp = false, canMoveDown = false)
    }
    val normal = prioritized.filter { it.priority == PurchaseCustomerPriority.NORMAL }
    val index = normal.indexOfFirst { it.customerId == customerId }
    // Up is allowed unless the customer is the first normal entry, and down unless it is the last,
    // so a lone normal customer can move neither way.
    return PurchasePendingMovementAvailability(
        canMoveUp = index > 0,
        canMoveDown = index >= 0 && index < normal.lastIndex
    )
}
