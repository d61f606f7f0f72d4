/*
 * Wraps refreshSilently of the task detail content as a no-argument function value.
 */
package com.zendalia.deviceinfo

private class TaskDetailRefreshSilentlyAction(
    private val content: RuntimeTaskDetailContent
) : () -> Unit {
    override fun invoke() {
        content.refreshSilently()
    }
}
