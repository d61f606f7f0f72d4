/*
 * Pure helpers for business closing: they choose the next step from a check result, validate the
 * closing remark and order the pending to-do items for display.
 */
package com.zendalia.deviceinfo.ui

import com.zendalia.deviceinfo.data.StoreBusinessClosingCheckData

internal const val BUSINESS_CLOSING_REMARK_MAX_LENGTH = 1000

internal fun businessClosingNextStep(
    check: StoreBusinessClosingCheckData
): BusinessClosingNextStep = when {
    // Blockers take priority over running tasks; only a check with neither goes straight to the
    // check page.
    check.hasBlockers -> BusinessClosingNextStep.BLOCKED
    check.runningTasks.isNotEmpty() -> BusinessClosingNextStep.CONFIRM_RUNNING_TASKS
    else -> BusinessClosingNextStep.SHOW_CHECK_PAGE
}

internal fun validateBusinessClosingRemark(value: String): BusinessClosingRemarkResult {
    val trimmed = value.trim()
    // Counts code points, so a surrogate-pair emoji counts as one; an all-whitespace remark passes
    // as an empty string.
    return if (trimmed.codePointCount(0, trimmed.length) <= BUSINESS_CLOSING_REMARK_MAX_LENGTH) {
        BusinessClosingRemarkResult.Success(trimmed)
    } else {
        BusinessClosingRemarkResult.TooLong
    }
}

internal fun businessClosingPendingItems(
    check: StoreBusinessClosingCheckData,
    timelinePendingReview: Boolean = false
): List<BusinessClosingPendingItem> {
    val productOrder = listOf(
        "CUSTOMER_PROFILE_UPDATE",
        "PENDING_COLLECTION",
        "PENDING_PAYMENT",
        "EMPLOYEE_LEAVE_REQUEST",
        "EMPLOYEE_TASK_ASSIGNMENT"
    )
    // Drops non-positive counts, then sorts known keys by productOrder and unknown keys after them
    // by name, so ZETA, PENDING_PAYMENT and ALPHA become PENDING_PAYMENT, ALPHA, ZETA.
    val result = check.todoCounts
        .filterValues { it > 0 }
        .entries
        .sortedWith(
            compareBy(
                { productOrder.indexOf(it.key).takeIf { index -> index >= 0 } ?: productOrder.size },
                { it.key }
            )
        )
        .map { BusinessClosingPendingItem(it.key, it.value) }
        .toMutableList()
    // The count is left out when only the timeline reports a pending review.
    if (check.pendingReviewCount > 0 || timelinePendingReview) {
        result += BusinessClosingPendingItem(
            "PENDING_REVIEW",
            check.pendingReviewCount.takeIf { it > 0 }
        )
    }
    return result
}
