/*
 * Callback that reruns the activity's load each time it is invoked.
 */
package com.zendalia.deviceinfo

internal class PersonalCommonSettingsLoadNestedReload(
    private val receiver: PersonalCommonSettingsActivity
) : () -> Unit {
    override fun invoke() {
        receiver.load()
    }
}
