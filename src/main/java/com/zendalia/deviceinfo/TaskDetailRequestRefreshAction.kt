/*
 * Wraps requestRefresh of the task detail content as a no-argument function value.
 */
package com.zendalia.deviceinfo

private class TaskDetailRequestRefreshAction(
    private val content: RuntimeTaskDetailContent
) : () -> Unit {
    override fun invoke() {
        content.requestRefresh()
    }
}
