/*
 * Adapts the activity's leave into a no-argument callback, once per call.
 */
package com.zendalia.deviceinfo

internal class PersonalCommonSettingsLoadLeaveSecond(
    private val receiver: PersonalCommonSettingsActivity
) : () -> Unit {
    override fun invoke() {
        receiver.leave()
    }
}
