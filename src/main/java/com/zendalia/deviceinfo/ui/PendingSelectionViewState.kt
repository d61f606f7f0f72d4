/*
 * Immutable snapshot of the pending selection screen, whose defaults describe an idle, empty
 * DELIVERY view with no error.
 */
package com.zendalia.deviceinfo.ui

internal data class PendingSelectionViewState(
    val type: PendingTaskAssignmentType = PendingTaskAssignmentType.DELIVERY,
    val query: String = "",
    val groups: List<PendingSelectionGroupState> = emptyList(),
    val deliveryCount: Int = 0,
    val purchaseCount: Int = 0,
    val selectedTaskCount: Int = 0,
    val selectedCustomerCount: Int = 0,
    val dateLabel: String = "",
    val loading: Boolean = false,
    val errorMessage: String? = null,
)
