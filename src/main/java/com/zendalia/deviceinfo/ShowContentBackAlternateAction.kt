/*
 * A callback object that calls the activity's back() each time it is invoked.
 */
package com.zendalia.deviceinfo

class ShowContentBackAlternateAction(
    private val activity: EmployeeTaskHistoryActivity
) : () -> Unit {
    override fun invoke() {
        activity.back()
    }
}
