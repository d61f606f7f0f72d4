package com.zendalia.deviceinfo

/**
 * Wraps requestRefresh of the task detail content as a no-argument function value, like the
 * non-Now action.
 */
private class TaskDetailRequestRefreshNowAction(
    private val content: RuntimeTaskDetailContent
) : () -> Unit {
    override fun invoke() {
        content.requestRefresh()
    }
}
