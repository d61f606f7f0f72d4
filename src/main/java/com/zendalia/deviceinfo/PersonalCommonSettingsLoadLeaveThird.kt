/*
 * Callback object whose every invocation calls leave on the held activity.
 */
package com.zendalia.deviceinfo

internal class PersonalCommonSettingsLoadLeaveThird(
    private val receiver: PersonalCommonSettingsActivity
) : () -> Unit {
    override fun invoke() {
        receiver.leave()
    }
}
