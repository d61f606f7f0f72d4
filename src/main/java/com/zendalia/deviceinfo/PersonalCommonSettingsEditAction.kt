/*
 * Forwards a nullable index to the activity's edit, passing null through unchanged.
 */
package com.zendalia.deviceinfo

internal class PersonalCommonSettingsEditAction(
    private val receiver: PersonalCommonSettingsActivity
) : (Int?) -> Unit {
    override fun invoke(index: Int?) {
        receiver.edit(index)
    }
}
