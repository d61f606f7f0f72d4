/*
 * A callback object that calls the activity's back() each time it is invoked.
 */
package com.zendalia.deviceinfo

class ShowContentBackAction(
    private val activity: EmployeeTaskHistoryActivity
) : () -> Unit {
    override fun invoke() {
        activity.back()
    }
}
