/*
 * Holds the pure rules the progress panel relies on: which tasks to show, which accent and track
 * style to use, when a percentage label appears and which stage to display. The JvmName annotation
 * fixes the class name that Java callers see.
 */
@file:JvmName("StoreActivityProgressPanelKt")

package com.zendalia.deviceinfo.ui

import com.zendalia.deviceinfo.R

/**
 * Progress below this value gets no label. For example, 7 gives false and 10 gives true; values
 * above 100 are clamped first.
 */
private const val MIN_VISIBLE_PROGRESS_LABEL_PERCENT = 10

private const val MAX_PROGRESS_PERCENT = 100

fun shouldShowStoreActivityProgressLabel(progress: Int): Boolean =
    progress.coerceIn(0, MAX_PROGRESS_PERCENT) >= MIN_VISIBLE_PROGRESS_LABEL_PERCENT

fun resolveStoreActivityToneColor(taskType: String, status: String): Int = when {
    status == "PENDING_REVIEW" -> R.color.store_activity_pending_review_accent
    taskType == "DELIVERY" -> R.color.delivery_start
    else -> R.color.delivery_customer_empty_value
}

fun shouldUseSolidStoreActivityStatusTrack(status: String): Boolean =
    status == "PENDING_REVIEW"

fun shouldShowStoreActivityTask(taskType: String, status: String): Boolean =
    taskType in setOf("PURCHASE", "DELIVERY") &&
        status in setOf("IN_PROGRESS", "PENDING_REVIEW")

/**
 * A known stage passes through unchanged. Otherwise progress decides: 100 or more gives
 * PENDING_RETURN, 1 to 99 gives IN_PROGRESS, and 0 or less gives DEPARTED.
 */
fun resolvedStoreActivityStage(activityStage: String, progress: Int): String =
    when {
        activityStage in setOf("DEPARTED", "IN_PROGRESS", "PENDING_RETURN", "COMPLETED") -> activityStage
        progress >= MAX_PROGRESS_PERCENT -> "PENDING_RETURN"
        progress > 0 -> "IN_PROGRESS"
        else -> "DEPARTED"
    }
