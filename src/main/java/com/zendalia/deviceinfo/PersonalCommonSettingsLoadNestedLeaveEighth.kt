/*
 * Function object forwarding each no-argument call to the receiver's leave method.
 */
package com.zendalia.deviceinfo

internal class PersonalCommonSettingsLoadNestedLeaveEighth(
    private val receiver: PersonalCommonSettingsActivity
) : () -> Unit {
    override fun invoke() {
        receiver.leave()
    }
}
