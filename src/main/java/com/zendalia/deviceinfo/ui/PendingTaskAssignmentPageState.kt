/*
 * Holds the assignment page state: the chosen task type, loaded items, counts per type, date
 * label, loading flag and error message.
 */
package com.zendalia.deviceinfo.ui

data class PendingTaskAssignmentPageState(
    val type: PendingTaskAssignmentType = PendingTaskAssignmentType.DELIVERY,
    val items: List<PendingTaskAssignmentItem> = emptyList(),
    val deliveryCount: Int = 0,
    val purchaseCount: Int = 0,
    val dateLabel: String = "",
    val isLoading: Boolean = false,
    val errorMessage: String? = null
)
