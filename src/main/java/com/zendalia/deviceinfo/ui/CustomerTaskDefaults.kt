/*
 * Picks a default box count for a task type and works out which selection actions are enabled.
 */
package com.zendalia.deviceinfo.ui

fun CustomerSummary.taskDefaultBoxes(type: CustomerBusinessType): Int {
    val value = when (type) {
        CustomerBusinessType.DELIVERY -> boxesPerDelivery
        else -> dailyExpectedProduction
    }?.takeIf { it in 1 until 10_000_000 }
    return value ?: 1
}

fun customerSelectionActions(selectedCount: Int, canReturnTop: Boolean): CustomerSelectionActions {
    // Both the first and third flags are true only when at least one item is selected.
    return CustomerSelectionActions(selectedCount > 0, canReturnTop, selectedCount > 0)
}
