/*
 * Each invocation of this function object calls leave on the activity.
 */
package com.zendalia.deviceinfo

internal class PersonalCommonSettingsLoadNestedLeaveSixth(
    private val receiver: PersonalCommonSettingsActivity
) : () -> Unit {
    override fun invoke() {
        receiver.leave()
    }
}
