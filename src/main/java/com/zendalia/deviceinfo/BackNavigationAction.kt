/*
 * Wraps the activity's back() in a () -> Unit callback object.
 */
package com.zendalia.deviceinfo

/**
 * EmployeeTaskHistoryActivity 的逻辑代码块
 */
class BackNavigationAction(
    private val activity: EmployeeTaskHistoryActivity
) : () -> Unit {
    override fun invoke() {
        activity.back()
    }
}
