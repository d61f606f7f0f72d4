/*
 * A callback object that calls the activity's refresh() each time it is invoked.
 */
package com.zendalia.deviceinfo

class OnCreateRefreshAction(
    private val activity: EmployeeTaskHistoryActivity
) : () -> Unit {
    override fun invoke() {
        activity.refresh()
    }
}
