/*
 * Wraps the activity's leave so it can be passed as a callback.
 */
package com.zendalia.deviceinfo

internal class PersonalCommonSettingsLoadNestedLeaveFourth(
    private val receiver: PersonalCommonSettingsActivity
) : () -> Unit {
    override fun invoke() {
        receiver.leave()
    }
}
