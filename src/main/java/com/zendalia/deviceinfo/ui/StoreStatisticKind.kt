/*
 * Enumerates the four store counts: boxes, empty boxes, in-progress and reviewed tasks.
 */
package com.zendalia.deviceinfo.ui

enum class StoreStatisticKind {
    CURRENT_BOXES,
    CURRENT_EMPTY_BOXES,
    IN_PROGRESS_TASKS,
    REVIEWED_TASKS,
}
