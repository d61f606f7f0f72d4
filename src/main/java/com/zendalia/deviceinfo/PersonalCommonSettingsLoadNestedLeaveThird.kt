/*
 * No-argument function object delegating directly to the receiver activity's leave method.
 */
package com.zendalia.deviceinfo

internal class PersonalCommonSettingsLoadNestedLeaveThird(
    private val receiver: PersonalCommonSettingsActivity
) : () -> Unit {
    override fun invoke() {
        receiver.leave()
    }
}
