/*
 * Forwards a non-null index to the activity's delete without any range checking.
 */
package com.zendalia.deviceinfo

internal class PersonalCommonSettingsDeleteAction(
    private val receiver: PersonalCommonSettingsActivity
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        receiver.delete(index)
    }
}
