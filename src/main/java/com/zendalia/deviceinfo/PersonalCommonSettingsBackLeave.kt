/*
 * Function object that forwards a no-argument call to the activity's leave.
 */
package com.zendalia.deviceinfo

internal class PersonalCommonSettingsBackLeave(
    private val receiver: PersonalCommonSettingsActivity
) : () -> Unit {
    override fun invoke() {
        receiver.leave()
    }
}
